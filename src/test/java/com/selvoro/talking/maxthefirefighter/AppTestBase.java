/*
 * Base class for every Robolectric test here. host() runs before each test: it tracks activity
 * lifecycles, gives every MediaPlayer a fixed media length, sets a Wi-Fi network, starts AdServer
 * and clears its answers and request log. close() runs after each test and stops and destroys
 * every activity still alive. The waiting helpers move the paused main looper forward while also
 * sleeping in real time, so that timers and work off the main thread get their turn too.
 */
package com.selvoro.talking.maxthefirefighter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ImageView;

import adserver.AdServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSoundPool;

/**
 * The host's part for every test: MediaPlayer knows its media, and the ad servers' stand-in runs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/** The activities not destroyed yet, and whether each is started. */
	private final Map<Activity, Boolean> alive = new LinkedHashMap<>();

	@Before
	public void host() throws Exception {
		// Registered before the test builds any activity, so every activity is tracked. A stopped
		// activity is marked false so that close() does not stop it a second time.
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity activity, Bundle state) { alive.put(activity, false); }
			public void onActivityStarted(Activity activity) { alive.put(activity, true); }
			public void onActivityResumed(Activity activity) {}
			public void onActivityPaused(Activity activity) {}
			public void onActivityStopped(Activity activity) { alive.put(activity, false); }
			public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
			public void onActivityDestroyed(Activity activity) { alive.remove(activity); }
		});
		// Every data source reports a length of 1000 ms and no preparation delay, so prepare()
		// succeeds for any address.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Robolectric's default network lacks the type name a device's has
		network(ConnectivityManager.TYPE_WIFI, 0, "WIFI");
		// answers and requests are static, so clearing them keeps the previous test's entries out.
		AdServer.start();
		AdServer.answers.clear();
		AdServer.requests.clear();
	}

	/** Stops and destroys what a test left running, so that no timer or thread of it goes on. */
	@After
	public void close() {
		Instrumentation instrumentation = new Instrumentation();
		// Loops over a copy, because the destroy callback removes entries from alive during the
		// loop.
		for (Map.Entry<Activity, Boolean> entry : new ArrayList<>(alive.entrySet())) {
			// Only started activities are stopped first, which keeps the stop-before-destroy
			// order.
			if (entry.getValue()) instrumentation.callActivityOnStop(entry.getKey());
			instrumentation.callActivityOnDestroy(entry.getKey());
		}
	}

	/** Sets the active network as the host reports it. */
	public static void network(int type, int subtype, String name) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, type, subtype, true, State.CONNECTED);
		// The type name is set by reflection because newInstance takes no parameter for it.
		ReflectionHelpers.setField(info, "mTypeName", name);
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
	}

	/** Lets real time pass for the timers, then runs what they posted to the main thread. */
	public static void pass(long millis) {
		// Each round moves the looper clock 5 ms and sleeps 5 ms, so pass(2200) runs at most about
		// 440 rounds.
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		} while (System.currentTimeMillis() < end);
		// Runs the tasks already due at the end without moving the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main thread's next task, or lets a little real time pass when it has none. */
	private static void step() {
		if (shadowOf(Looper.getMainLooper()).isIdle()) {
			pass(5);
		} else {
			// Runs exactly one task, so that the condition is checked between any two tasks.
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
	}

	/**
	 * Runs the main thread's tasks one at a time, so that no state is skipped, until the condition
	 * holds or the time is up; returns the condition.
	 */
	public static boolean within(long millis, BooleanSupplier condition) {
		// The condition is checked before every step and once more after time runs out, so a state
		// reached on the last step still counts.
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; step())
			if (condition.getAsBoolean()) return true;
		return condition.getAsBoolean();
	}

	/**
	 * Runs the main thread's tasks as within() does, and returns the animations shown on the way,
	 * until the animation `until` shows or the time is up.
	 */
	public static List<String> watch(ImageView imageView, String until, long millis) {
		List<String> seen = new ArrayList<>();
		within(millis, () -> {
			String shown = animation(imageView);
			// Each run of frames is recorded once, and empty names are skipped: frames a1_0, a1_1,
			// a2_0 give [a1, a2].
			if (!shown.isEmpty() && (seen.isEmpty() || !seen.get(seen.size() - 1).equals(shown))) {
				seen.add(shown);
			}
			return until.equals(shown);
		});
		return seen;
	}

	/** A private field's value, looked up in the object's class and its superclasses. */
	public static Object field(Object object, String name) throws ReflectiveOperationException {
		for (Class<?> c = object.getClass(); ; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(object);
			} catch (NoSuchFieldException e) {
				// Walks up the class chain; once the class with no superclass also lacks the
				// field, the NoSuchFieldException is rethrown.
				if (c.getSuperclass() == null) throw e;
			}
		}
	}

	/** What the app's SoundPool (or SoundBaseFx) has played, as Robolectric saw it. */
	public static ShadowSoundPool sounds(Object soundPool) throws ReflectiveOperationException {
		return shadowOf((android.media.SoundPool) field(soundPool, "soundPool"));
	}

	/** The resource name of the image shown, e.g. a1_0 for the first frame of animation 1. */
	public static String shown(ImageView imageView) {
		if (imageView.getDrawable() == null) return "";
		// A bitmap drawable carries its resource id on the bitmap's shadow, and other drawables
		// carry it on their own; an id of zero or less means the image came from no resource.
		int id = imageView.getDrawable() instanceof BitmapDrawable
				? shadowOf(((BitmapDrawable) imageView.getDrawable()).getBitmap()).getCreatedFromResId()
				: shadowOf(imageView.getDrawable()).getCreatedFromResId();
		return id <= 0 ? "" : RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id);
	}

	/** The animation an image belongs to, e.g. 1 for a1_0. */
	public static String animation(ImageView imageView) {
		// Strips a trailing underscore and digits, so a1_0 gives a1; a name without that suffix is
		// returned whole.
		return shown(imageView).replaceAll("_\\d+$", "");
	}
}
