/*
 * Robolectric tests that open each game from the home activity's navigation buttons, skipping
 * VideoAd by starting its target directly, then drive the game through the tutorial tap, button
 * presses and frame animation events. Private fields are read, and static counters reset, by
 * reflection. A wrapping frame listener records the image at each animation's first frame so the
 * order of animations can be checked. until polls a condition through AppTestBase's within, with
 * 20000 as its limit.
 */
package com.selvoro.game;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvoro.game.helicopter.GameHelicopterActivity;
import com.selvoro.game.hidrant.GameHidrantActivity;
import com.selvoro.game.rescue.GameRescueActivity;
import com.selvoro.marketing.VideoAd;
import com.selvoro.talking.maxthefirefighter.AppTestBase;
import com.selvoro.talking.maxthefirefighter.FrameAnimation;
import com.selvoro.talking.maxthefirefighter.MainActivity;
import com.selvoro.talking.maxthefirefighter.Navigation;
import com.selvoro.talking.maxthefirefighter.R;

import java.lang.reflect.Field;
import java.util.*;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSoundPool;

/** The three games opened from home, navigation back home, the shared score. */
public class GamesTest extends AppTestBase {

  /**
   * Navigation button ids by index; open's tag picks one, and the navigation test also clicks the
   * buttons at index 3, 4 and 0.
   */
  private static final int[] NAV = {R.id.ImageViewNavigation1, R.id.ImageViewNavigation2,
      R.id.ImageViewNavigation3, R.id.ImageViewNavigation4, R.id.ImageViewNavigation5};
  /** The image shown at the first frame of every animation played, in order. */
  private final List<String> played = new ArrayList<>();
  /**
   * The home activity from the latest open, kept so the navigation test can hand it the intent
   * that leads back.
   */
  private ActivityController<MainActivity> home;

  /**
   * These statics outlive any activity, so they are reset before each test and every test starts
   * with the same ad count and zero scores.
   */
  @Before
  public void fresh() throws Exception {
    set(Navigation.class, "adCounter", 3); // as Navigation.reset(): the next counted click is an ad
    set(Highscore.class, "currentHighscore", 0);
    set(Highscore.class, "bestHighscore", 0);
  }

  /**
   * After the tutorial tap, the music plays and the buttons appear during animation 3. A press
   * scores 100 and leads on to animation 5, and only the seventh finish of animation 5 plays the
   * wait sound and shows animation 2.
   */
  @Test
  public void helicopterPressDuringActionKillsFireAndWaitPlaysItsSound() throws Exception {
    GameHelicopterActivity game = open(0, GameHelicopterActivity.class).get();
    ImageView view = record(game, R.id.ImageViewGameHelicopterAnimation);
    tapTutorial(game, R.id.LinearLayoutGameHelicopterTutorial);
    assertTrue(((MediaPlayer) get(game, "mediaPlayer")).isPlaying());
    View buttons = game.findViewById(R.id.LinearLayoutGameHelicopterButton);
    until(() -> buttons.getVisibility() == View.VISIBLE);
    assertEquals("game_helicopter3", animation(view));
    press(game.findViewById(R.id.ImageViewGameHelicopterButton));
    until(() -> score(game).equals("Score 100/100"));
    until(() -> animation(view).equals("game_helicopter5")); // after the charge, the next fire's action
    // runs collapses repeats in a row, so played [h0, h0, h3] compares as [h0, h3].
    assertEquals(asList("game_helicopter0", "game_helicopter3", "game_helicopter4", "game_helicopter1",
        "game_helicopter5"), runs(played));
    // The action plays forward and back 7 times (15 s); its ends are handed to the game at once.
    ShadowSoundPool sounds = sounds(game);
    for (int i = 0; i < 7; i++) {
      assertFalse(sounds.wasResourcePlayed(R.raw.game_helicopter2));
      game.onAnimationFinish(5);
    }
    // Only after the seventh finish does the wait sound play.
    assertTrue(sounds.wasResourcePlayed(R.raw.game_helicopter2));
    until(() -> animation(view).equals("game_helicopter2"));
  }

  @Test
  public void hydrantPressDuringWaitPutsOutFire() throws Exception {
    GameHidrantActivity game = open(1, GameHidrantActivity.class).get();
    ImageView view = record(game, R.id.ImageViewGameHidrantAnimation);
    tapTutorial(game, R.id.LinearLayoutGameHidrantTutorial);
    assertTrue(sounds(game).wasResourcePlayed(R.raw.game_hidrant1));
    View buttons = game.findViewById(R.id.LinearLayoutGameHidrantButton);
    // The press counts only once the buttons are shown and one of the two wait animations is
    // running.
    until(() -> buttons.getVisibility() == View.VISIBLE && asList("game_hidrant3", "game_hidrant4").contains(animation(view)));
    press(game.findViewById(R.id.ImageViewGameHidrantButton));
    until(() -> score(game).equals("Score 100/100"));
    List<String> runs = runs(played); // start, wait1 (and wait2), action start, action, water
    assertEquals("game_hidrant1", runs.get(0));
    // An index above 1 means the action sequence comes after the start and at least one wait.
    assertTrue(runs.toString(), Collections.indexOfSubList(runs, asList("game_hidrant5", "game_hidrant6", "game_hidrant7")) > 1);
  }

  @Test
  public void rescueButtonsInShownOrderScore() throws Exception {
    GameRescueActivity game = open(2, GameRescueActivity.class).get();
    record(game, R.id.ImageViewGameRescueAnimation);
    tapTutorial(game, R.id.LinearLayoutGameRescueTutorial);
    // Copies the item order the game chose, held in a field of the same name inside the game's
    // itemPool object.
    List<Integer> items = new ArrayList<>(get(get(game, "itemPool"), "itemPool"));
    View buttons = game.findViewById(R.id.LinearLayoutGameRescueButton);
    until(() -> buttons.getVisibility() == View.VISIBLE);
    List<String> shown = new ArrayList<>();
    // Item n is shown by animation game_rescue(6+n); subList(1, ...) skips the first animation, so
    // the items must be shown right after it, in order.
    for (int item : items) shown.add("game_rescue" + (6 + item));
    assertEquals(shown, played.subList(1, 1 + items.size()));

    // With tags 0 to 2, (first + 1) % 3 is never the first item's tag, so this press is wrong and
    // plays game_rescue0.
    press(buttons.findViewWithTag(String.valueOf((items.get(0) + 1) % 3))); // wrong
    assertTrue(sounds(game).wasResourcePlayed(R.raw.game_rescue0));
    // Presses go in the shown order, and the score is checked straight after the last one, without
    // polling.
    for (int item : items) press(buttons.findViewWithTag(String.valueOf(item)));
    assertEquals("Score 100/100", score(game));
  }

  @Test
  public void navigationGoesHomeWithDanceAndBestScoreIsKept() throws Exception {
    ActivityController<GameRescueActivity> c = open(2, GameRescueActivity.class); // click 1: ad
    GameRescueActivity game = c.get();
    ((Highscore) get(game, "highscore")).increaseHighscore(300);
    assertEquals("scoretab1", shown(game.findViewById(R.id.ImageViewScoretab)));

    game.findViewById(NAV[3]).performClick(); // click 2: no ad
    Intent back = shadowOf(game).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
    int dance = back.getIntExtra("Animation", -1);
    // The game sends home one of four dance animations as the Animation extra.
    assertTrue(asList(7, 9, 11, 13).contains(dance));
    assertTrue(game.isFinishing());
    // The game is torn down before home receives the intent.
    c.pause().stop().destroy();

    // Delivers the intent to the existing home, which must then play animation "a" plus the dance
    // number.
    home.newIntent(back);
    ImageView homeView = home.get().findViewById(R.id.ImageViewMainAnimation);
    until(() -> animation(homeView).equals("a" + dance));

    MainActivity fresh = Robolectric.buildActivity(MainActivity.class).setup().get();
    // A fresh home shows the current score 0 and the best 300, so the best score outlives the game
    // activity.
    assertEquals("Score 0/300", score(fresh));
    fresh.findViewById(NAV[4]).performClick(); // click 3: no ad, home plays it itself
    assertNull(shadowOf(fresh).getNextStartedActivity());
    fresh.findViewById(NAV[0]).performClick(); // click 4: ad
    assertEquals(VideoAd.class.getName(), shadowOf(fresh).getNextStartedActivity().getComponent().getClassName());
  }

  /** Home, a click on the navigation button with this tag, through VideoAd to the game. */
  private <T extends Activity> ActivityController<T> open(int tag, Class<T> game) {
    // Each call replaces home with a newly set-up home activity.
    home = Robolectric.buildActivity(MainActivity.class).setup();
    home.get().findViewById(NAV[tag]).performClick();
    Intent ad = shadowOf(home.get()).getNextStartedActivity();
    assertEquals(VideoAd.class.getName(), ad.getComponent().getClassName());
    assertEquals(game.getName(), ad.getStringExtra(VideoAd.EXTRA_ACTIVITY_TARGET));
    // what VideoAd.checkout starts when it has no provider
    Intent target = new Intent(ad).setClassName(home.get(), ad.getStringExtra(VideoAd.EXTRA_ACTIVITY_TARGET));
    // setup runs the game through create, start and resume.
    return Robolectric.buildActivity(game, target).setup();
  }

  private static void tapTutorial(Activity game, int id) {
    View tutorial = game.findViewById(id);
    assertEquals(View.VISIBLE, tutorial.getVisibility());
    tutorial.performClick();
    // The tutorial hides at once on the click, with no waiting.
    assertEquals(View.GONE, tutorial.getVisibility());
  }

  /** Notes each animation's first frame, passing the events on to the game. */
  private ImageView record(Activity game, int id) throws Exception {
    ImageView view = game.findViewById(id);
    // The cast fails unless the game activity itself is the frame listener.
    FrameAnimation.OnFrameAnimationListener listener = (FrameAnimation.OnFrameAnimationListener) game;
    ((FrameAnimation) get(game, "frameAnimation")).setOnFrameAnimationListener(new FrameAnimation.OnFrameAnimationListener() {
      @Override public void onSlide(int frame) {
        // The first frame identifies the animation; every event is still passed on, so the game
        // behaves as before.
        if (frame == 0) played.add(animation(view));
        listener.onSlide(frame);
      }
      @Override public void onAnimationFinish(int animation) {
        listener.onAnimationFinish(animation);
      }
    });
    return view;
  }

  private static List<String> runs(List<String> list) { // without repeats in a row
    List<String> runs = new ArrayList<>(list);
    // Walks backwards, so a removal does not shift indices not yet checked.
    for (int i = runs.size() - 1; i > 0; i--) if (runs.get(i).equals(runs.get(i - 1))) runs.remove(i);
    return runs;
  }

  private static void press(View button) {
    // Only ACTION_DOWN is sent, with no ACTION_UP, so a button that acts on the down event reacts
    // while a click handler would not.
    button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
  }

  private static String score(Activity activity) {
    return ((TextView) activity.findViewById(R.id.TextViewHighscore)).getText().toString();
  }

  private static void until(BooleanSupplier condition) {
    assertTrue("timed out", within(20_000, condition));
  }

  private static ShadowSoundPool sounds(Activity game) throws Exception {
    // The first get takes the app's SoundPool wrapper and the second its platform pool field,
    // which Robolectric shadows.
    return shadowOf((SoundPool) get(get(game, "soundPool"), "soundPool"));
  }

  @SuppressWarnings("unchecked")
  static <T> T get(Object o, String name) throws Exception {
    // Unchecked cast: a wrong type fails only where the caller assigns the result.
    return (T) field(o.getClass(), name).get(o);
  }

  static void set(Class<?> c, String name, int value) throws Exception {
    // A null instance works only for a static field.
    field(c, name).setInt(null, value);
  }

  private static Field field(Class<?> c, String name) throws Exception {
    // getDeclaredField finds only fields declared on that exact class, not inherited ones.
    Field f = c.getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }
}
