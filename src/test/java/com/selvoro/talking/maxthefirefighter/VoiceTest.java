package com.selvoro.talking.maxthefirefighter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.AudioRecord;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

public class VoiceTest extends AppTestBase {

	private final ByteArrayOutputStream played = new ByteArrayOutputStream();
	private ImageView animation, talk;

	/** Starts the app with a microphone that is loud (1 s at amp) for the first `loud` records. */
	private ActivityController<MainActivity> start(String sensity, int amp, int loud) {
		Application app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit()
				.putString(Voice.PREFERENCES_SENSITY, sensity).commit();
		AtomicInteger records = new AtomicInteger();
		// Robolectric asks on every read, so each AudioRecord keeps its source.
		Map<AudioRecord, ShadowAudioRecord.AudioRecordSource> sources = new ConcurrentHashMap<>();
		ShadowAudioRecord.setSourceProvider(r -> sources.computeIfAbsent(r, k -> new ShadowAudioRecord.AudioRecordSource() {
			final boolean on = records.incrementAndGet() <= loud;
			int given;

			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				LockSupport.parkNanos(size * 125_000L); // real time at 8000 Hz
				for (int i = 0; i < size; i++, given++)
					data[offset + i] = (short) (on && given < 8000 ? (i % 2 == 0 ? amp : -amp) : 0);
				return size;
			}
		}));
		ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> {
			synchronized (played) { played.write(bytes, 0, bytes.length); }
		});
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		animation = controller.get().findViewById(R.id.ImageViewMainAnimation);
		talk = controller.get().findViewById(R.id.ImageViewNavigationTalk);
		assertTrue(within(5000, () -> animation(animation).equals("a1")));
		return controller;
	}

	private static boolean within(long millis, BooleanSupplier condition) {
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; pass(20))
			if (condition.getAsBoolean()) return true;
		return condition.getAsBoolean();
	}

	private int played() {
		synchronized (played) { return played.size(); }
	}

	@Test
	public void recordsWhatIsSaidAndPlaysItBack() {
		start("2000", 10000, 1);
		assertTrue(within(3000, () -> animation(animation).equals("a16")));
		assertEquals(R.drawable.btn_talk_recording, shadowOf(talk.getDrawable()).getCreatedFromResId());
		assertTrue(within(3000, () -> animation(animation).equals("a5") && played() > 0));
		assertTrue(within(3000, () -> animation(animation).equals("a1")));
		byte[] bytes;
		synchronized (played) { bytes = played.toByteArray(); }
		// One second of loud sound, played from its first sample on.
		assertTrue(bytes.length >= 16000);
		assertEquals(10000, (bytes[0] & 0xff) | (bytes[1] << 8));

		// The next wait hears only silence: nothing is recorded or played.
		assertFalse(within(1500, () -> animation(animation).equals("a16") || played() != bytes.length));
	}

	@Test
	public void sensitivityFromTheOptionsSetsTheLimit() {
		ActivityController<MainActivity> controller = start("8000", 4000, 99);
		assertFalse(within(1500, () -> animation(animation).equals("a16")));
		controller.pause().stop().destroy();

		start("500", 4000, 99);
		assertTrue(within(2000, () -> animation(animation).equals("a16")));
	}
}
