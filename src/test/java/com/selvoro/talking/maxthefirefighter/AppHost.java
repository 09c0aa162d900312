/*
 * Finds the app's launcher activity the way the package manager reports it, then creates and
 * starts it without resuming it. It prints which activity started, the animations seen on the main
 * image within five seconds, and the score text. It asserts nothing, so the printed output is its
 * only result.
 */
package com.selvoro.talking.maxthefirefighter;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: Robolectric, as the host, launches the manifest's launcher activity and runs it for a
 * few seconds, printing what the home screen shows. Run it with the README's start command.
 */
public class AppHost extends AppTestBase {

	@Test
	public void run() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity home = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).create().start().get();
		System.out.println("started " + home.getClass().getName());
		// watch stops early only if an animation named none shows; otherwise it runs the full 5000
		// ms.
		System.out.println("animations shown: " + watch((ImageView) home.findViewById(R.id.ImageViewMainAnimation), "none", 5000));
		System.out.println("score tab: " + ((TextView) home.findViewById(R.id.TextViewHighscore)).getText());
	}
}
