/*
 * Checks the game rules without running any activity: Level's wrapping counter, Highscore's
 * score-tab image and its saved best score, and the rescue game's ItemPool. ItemPool is
 * package-private, so it is built and called by reflection. fresh() builds new views for each test
 * and zeroes Highscore's static current and best scores, so that no score carries over from one
 * test to the next.
 */
package com.selvoro.game;

import static com.selvoro.talking.maxthefirefighter.AppTestBase.shown;
import static org.junit.Assert.*;

import android.widget.ImageView;
import android.widget.TextView;

import com.selvoro.talking.maxthefirefighter.R;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the games rest on: Level, Highscore and the rescue game's ItemPool. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

  /**
   * Shared by the Highscore tests: the image holds the score tab and the text holds the "Score
   * current/best" line.
   */
  private ImageView image;
  private TextView text;

  @Before
  public void fresh() throws Exception {
    image = new ImageView(RuntimeEnvironment.getApplication());
    // Starting from scoretab0 means the threshold checks compare against the layout's first image
    // rather than an empty drawable.
    image.setImageResource(R.drawable.scoretab0); // as scoretab.xml lays it out
    text = new TextView(RuntimeEnvironment.getApplication());
    // Highscore keeps both scores in static fields, so a score from an earlier test would leak in
    // without this reset.
    GamesTest.set(Highscore.class, "currentHighscore", 0);
    GamesTest.set(Highscore.class, "bestHighscore", 0);
  }

  @Test
  public void levelWrapsAtMaxAndReportsTheWrap() {
    // With a max of 3 the level steps 0 to 1 to 2, and the third increase wraps it to 0 and
    // returns true; the next increase is a plain step to 1.
    Level level = new Level(3);
    assertFalse(level.increase());
    assertFalse(level.increase());
    assertTrue(level.increase());
    assertEquals(0, level.getLevel());
    assertFalse(level.increase());
    assertEquals(1, level.getLevel());
  }

  @Test
  public void scoreTabImageFollowsThresholds() {
    Highscore highscore = new Highscore(image, text, "global", false);
    // A score of 299 stays under the first threshold, and one more point reaches 300 and
    // scoretab1; adding 4700 makes 5000, which shows scoretab5.
    highscore.increaseHighscore(299);
    assertEquals("scoretab0", shown(image));
    highscore.increaseHighscore(1);
    assertEquals("scoretab1", shown(image));
    highscore.increaseHighscore(4700);
    assertEquals("scoretab5", shown(image));
    highscore.reset();
    assertEquals("scoretab0", shown(image));
  }

  @Test
  public void bestSurvivesResetAndIsSavedAndReadBack() throws Exception {
    Highscore highscore = new Highscore(image, text, "global", true);
    assertEquals("Score 0/0", text.getText().toString());
    highscore.increaseHighscore(500);
    highscore.reset();
    assertEquals("Score 0/500", text.getText().toString());
    highscore.save();
    // save() must write the best score somewhere lasting: with the static zeroed, the new
    // Highscore can only show 500 by reading it back.
    GamesTest.set(Highscore.class, "bestHighscore", 0);
    highscore = new Highscore(image, text, "global", true);
    assertEquals("Score 0/500", text.getText().toString());
    highscore.increaseHighscore(100);
    assertEquals("Score 100/500", text.getText().toString());
  }

  @Test
  public void itemPoolGrowsToTenThenRefuses() throws Exception {
    Constructor<?> create = Class.forName("com.selvoro.game.rescue.ItemPool").getDeclaredConstructor();
    create.setAccessible(true); // package-private
    Object pool = create.newInstance();
    // This list is read once and checked after each call, so the assertions rely on addItem and
    // reset changing this same list.
    List<Integer> items = GamesTest.get(pool, "itemPool");
    assertEquals(3, items.size());
    for (int item : items) assertTrue(item >= 0 && item < 3);
    // Seven adds take the pool from 3 items to 10; the eighth add returns false and leaves the
    // size at 10.
    for (int i = 0; i < 7; i++) assertTrue(call(pool, "addItem"));
    assertEquals(10, items.size());
    assertFalse(call(pool, "addItem"));
    assertEquals(10, items.size());
    call(pool, "reset");
    assertEquals(3, items.size());
  }

  /**
   * Calls a declared no-argument method by name. Any result other than Boolean.TRUE counts as
   * false, including the null a void method returns, so reset can go through this same helper.
   */
  private static boolean call(Object o, String name) throws Exception {
    Method m = o.getClass().getDeclaredMethod(name);
    m.setAccessible(true);
    return Boolean.TRUE.equals(m.invoke(o));
  }
}
