package com.selvoro.talking.maxthefirefighter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class HomeTest extends AppTestBase {

	@Test
	public void startShowsAnimationZeroThenWaitsAndTheScore() throws Exception {
		// the manifest's launcher
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).create().start();
		Activity home = controller.get();
		ImageView character = home.findViewById(R.id.ImageViewMainAnimation);
		assertEquals(Arrays.asList("a0", "a1"), watch(character, "a1", 5000));
		assertTrue(sounds(field(home, "soundPool")).wasResourcePlayed(R.raw.a0));
		controller.resume();
		String text = ((TextView) home.findViewById(R.id.TextViewHighscore)).getText().toString();
		assertTrue(text, text.matches("Score 0/\\d+"));
	}
}
