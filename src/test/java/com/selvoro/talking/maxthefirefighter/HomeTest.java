/*
 * Robolectric tests that drive the app's main activity through its launch, its touch zones, two
 * navigation buttons and the options screen. Each test builds a fresh activity and reaches its
 * private fields through helpers inherited from AppTestBase. Shown animations are checked as names
 * such as "a1", read from the main ImageView. Played sounds are checked through Robolectric's
 * SoundPool shadow. Navigation's static ad counter is set by reflection before a navigation click,
 * so that the click goes straight to its animation.
 */
package com.selvoro.talking.maxthefirefighter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.ListPreference;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSoundPool;

public class HomeTest extends AppTestBase {

	/**
	 * Climbs from a known view to the window's root and searches the whole tree for the tag, e.g.
	 * "3". A tag that no view carries gives null, and the dispatch then throws
	 * NullPointerException. Only an ACTION_DOWN at (0, 0) is sent, with no UP, so only what reacts
	 * to the down is exercised.
	 */
	private static void touch(Activity home, String tag) {
		View zone = home.findViewById(R.id.ViewMainTouch1).getRootView().findViewWithTag(tag);
		zone.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
	}

	/**
	 * Returns true as soon as any one of the ids was played, and false when none was or when no
	 * ids are given; it serves checks where any one of several sounds is acceptable.
	 */
	private static boolean playedAny(ShadowSoundPool sounds, int... resIds) {
		for (int resId : resIds)
			if (sounds.wasResourcePlayed(resId)) return true;
		return false;
	}

	/** The next navigation click is one that shows no video ad. */
	private static void noAdNext() throws ReflectiveOperationException {
		// The field is static, so the value set here is shared by every activity in the JVM and
		// lasts into later tests until the app changes it.
		Field adCounter = Navigation.class.getDeclaredField("adCounter");
		adCounter.setAccessible(true);
		// The target is null because the field is static; setInt throws if the field is not an
		// int.
		adCounter.setInt(null, 1);
	}

	@Test
	public void startShowsAnimationZeroThenWaitsAndTheScore() throws Exception {
		// the manifest's launcher
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The activity comes from the manifest's launch intent rather than a named class. Only
		// create and start run here; resume waits until the start animation has been checked.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).create().start();
		Activity home = controller.get();
		ImageView character = home.findViewById(R.id.ImageViewMainAnimation);
		// Exactly two frames within 5 s: the start animation a0, then the waiting animation a1.
		assertEquals(Arrays.asList("a0", "a1"), watch(character, "a1", 5000));
		assertTrue(sounds(field(home, "soundPool")).wasResourcePlayed(R.raw.a0));
		controller.resume();
		String text = ((TextView) home.findViewById(R.id.TextViewHighscore)).getText().toString();
		// Matches e.g. "Score 0/12"; the text itself is the failure message.
		assertTrue(text, text.matches("Score 0/\\d+"));
	}

	@Test
	public void touchesPlayTheirAnimationsWithTheirSounds() throws Exception {
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		ImageView character = home.findViewById(R.id.ImageViewMainAnimation);
		ShadowSoundPool sounds = sounds(field(home, "soundPool"));
		// Index 0 holds the e0_* sounds checked after the phone touch, and index 1 the e1_* sounds
		// checked after tag "1".
		SoundBaseFx[] effects = (SoundBaseFx[]) field(home, "soundBaseFX");

		// the phone: animation 2 with a2, then 3 with one of e0_*
		touch(home, "3");
		List<String> seen = watch(character, "a3", 5000);
		// Only the last two names are compared, since the startup frames may come first in the
		// list.
		assertEquals(Arrays.asList("a2", "a3"), seen.subList(seen.size() - 2, seen.size()));
		assertTrue(sounds.wasResourcePlayed(R.raw.a2));
		assertTrue(playedAny(sounds(effects[0]), R.raw.e0_0, R.raw.e0_1, R.raw.e0_2));

		touch(home, "0");
		watch(character, "a15", 1000);
		assertEquals("a15", animation(character));
		assertTrue(sounds.wasResourcePlayed(R.raw.a15));
		touch(home, "2");
		watch(character, "a6", 1000);
		assertEquals("a6", animation(character));
		assertTrue(sounds.wasResourcePlayed(R.raw.a6));

		// hello with a0, or talking (frames 5) with one of e1_*
		sounds.clearPlayed();
		touch(home, "1");
		// Either outcome of tag "1" is accepted within 300 ms: talking frames a5 with an e1_*
		// sound, or hello a0 with its sound.
		seen = watch(character, "a5", 300);
		if (seen.contains("a5"))
			assertTrue(playedAny(sounds(effects[1]), R.raw.e1_0, R.raw.e1_1, R.raw.e1_2, R.raw.e1_3, R.raw.e1_4));
		else
			assertTrue(seen.contains("a0") && sounds.wasResourcePlayed(R.raw.a0));
	}

	@Test
	public void vibratesOnATouchOnlyWhenTheOptionIsOn() throws Exception {
		Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		touch(home, "0");
		assertTrue(shadowOf(vibrator).isVibrating());

		// The default preferences file is named after the package plus "_preferences". commit
		// writes it before the next activity is built.
		RuntimeEnvironment.getApplication().getSharedPreferences(home.getPackageName() + "_preferences", Context.MODE_PRIVATE)
				.edit().putBoolean(Vibration.PREFERENCES_VIBRATION, false).commit();
		// Clears the vibration left by the first touch, so the assertion below sees only the
		// second one.
		vibrator.cancel();
		home = Robolectric.buildActivity(MainActivity.class).setup().get();
		touch(home, "0");
		assertFalse(shadowOf(vibrator).isVibrating());
	}

	@Test
	public void danceGoesOnIntoItsFollowUpWithTheMusicPlaying() throws Exception {
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		ImageView character = home.findViewById(R.id.ImageViewMainAnimation);
		noAdNext();
		home.findViewById(R.id.ImageViewNavigation4).performClick();
		// a dance is at most 0.9 s long, its follow-up loops
		List<String> seen = watch(character, "none", 2500);
		// The second-to-last name is the dance, e.g. "a9" gives 9, and the last must then be
		// "a10".
		int dance = Integer.parseInt(seen.get(seen.size() - 2).substring(1));
		assertTrue(Arrays.asList(7, 9, 11, 13).contains(dance));
		assertEquals("a" + (dance + 1), seen.get(seen.size() - 1));
		assertTrue(((MediaPlayer) field(home, "mediaPlayer")).isPlaying());
	}

	@Test
	public void randomButtonPlaysARandomAnimation() throws Exception {
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		ImageView character = home.findViewById(R.id.ImageViewMainAnimation);
		// Waits for the idle animation first, so that a startup frame is not mistaken for the
		// button's choice.
		watch(character, "a1", 5000);
		noAdNext();
		home.findViewById(R.id.ImageViewNavigation5).performClick();
		pass(150);
		assertTrue(animation(character), Arrays.asList("a0", "a2", "a6", "a15", "a5").contains(animation(character)));
	}

	@Test
	public void optionsSetTheVolumeForTheNextStart() throws Exception {
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		home.findViewById(R.id.ImageViewMainOptions).performClick();
		// getNextStartedActivity only returns the intent, so the test builds the options screen
		// itself.
		Intent options = shadowOf(home).getNextStartedActivity();
		assertEquals(UserPreferencesActivity.class.getName(), options.getComponent().getClassName());
		UserPreferencesActivity screen = Robolectric.buildActivity(UserPreferencesActivity.class, options).setup().get();
		AudioManager audioManager = (AudioManager) home.getSystemService(Context.AUDIO_SERVICE);
		ListPreference volume = (ListPreference) screen.findPreference(Audio.PREFERENCES_VOLUME);
		// One entry per value, one more than the stream's maximum; e.g. a maximum of 15 gives 16
		// entries.
		assertEquals(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) + 1, volume.getEntryValues().length);
		// ListPreference.setValue persists the value, so the MainActivity built next finds "3" and
		// sets the music stream to 3.
		volume.setValue("3");

		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(3, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
	}
}
