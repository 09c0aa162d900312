/*
 * Robolectric tests of repeating what the microphone hears. A fake AudioRecord source returns
 * silence until a chosen time and a loud square wave after it. A listener copies every byte
 * written to an AudioTrack into a shared buffer. The tests check the recording animation a16 and
 * the talk button's recording image. They then check the playback animation a5 with audio output
 * and the return to a1, and that the sensitivity preference decides whether a given loudness
 * starts a recording.
 */
package com.selvoro.talking.maxthefirefighter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.locks.LockSupport;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

public class VoiceTest extends AppTestBase {

	/**
	 * The audio listener writes to this buffer and the test thread reads it, so both lock on it.
	 */
	private final ByteArrayOutputStream played = new ByteArrayOutputStream();
	private ImageView animation, talk;

	/** Till when the microphone hears sound. */
	private volatile long loudUntil;

	/**
	 * Starts the app with a microphone that is silent until the wait animation shows, then loud (at
	 * amp) for `loud` ms.
	 */
	private ActivityController<MainActivity> start(String sensity, int amp, long loud) {
		Application app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit()
				.putString(Voice.PREFERENCES_SENSITY, sensity).commit();
		// Keeps the source silent during startup, whatever an earlier start set.
		loudUntil = 0;
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				// size × 125,000 ns is size / 8000 s, e.g. 800 samples block for 100 ms.
				LockSupport.parkNanos(size * 125_000L); // real time at 8000 Hz
				boolean on = System.currentTimeMillis() < loudUntil;
				for (int i = 0; i < size; i++)
					data[offset + i] = (short) (on ? (i % 2 == 0 ? amp : -amp) : 0);
				return size;
			}
		});
		ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> {
			synchronized (played) { played.write(bytes, 0, bytes.length); }
		});
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		animation = controller.get().findViewById(R.id.ImageViewMainAnimation);
		talk = controller.get().findViewById(R.id.ImageViewNavigationTalk);
		assertTrue(within(5000, () -> animation(animation).equals("a1")));
		// The loud phase begins only after a1 shows, so nothing is heard during startup.
		loudUntil = System.currentTimeMillis() + loud;
		return controller;
	}

	private int played() {
		synchronized (played) { return played.size(); }
	}

	@Test
	public void recordsWhatIsSaidAndPlaysItBack() {
		start("2000", 10000, 1000);
		assertTrue(within(3000, () -> animation(animation).equals("a16")));
		assertEquals(R.drawable.btn_talk_recording, shadowOf(talk.getDrawable()).getCreatedFromResId());
		assertTrue(within(3000, () -> animation(animation).equals("a5") && played() > 0));
		assertTrue(within(3000, () -> animation(animation).equals("a1")));
		byte[] bytes;
		synchronized (played) { bytes = played.toByteArray(); }
		// One second of loud sound, played from its first sample on.
		assertTrue(bytes.length >= 14000);
		// Little-endian decoding: 10000 is 0x2710, stored as 0x10 and then 0x27. The first sample
		// played is therefore the first +amp sample heard.
		assertEquals(10000, (bytes[0] & 0xff) | (bytes[1] << 8));

		// The next wait hears only silence: nothing is recorded or played.
		assertFalse(within(1500, () -> animation(animation).equals("a16") || played() != bytes.length));
	}

	@Test
	public void sensitivityFromTheOptionsSetsTheLimit() {
		// Halved so that adding the current time cannot overflow into a negative value, which
		// would leave loudUntil in the past.
		ActivityController<MainActivity> controller = start("8000", 4000, Long.MAX_VALUE / 2);
		// At sensity 8000, amplitude 4000 must not start a recording within 1.5 s; at 500 it must
		// do so within 2 s.
		assertFalse(within(1500, () -> animation(animation).equals("a16")));
		controller.pause().stop().destroy();

		start("500", 4000, Long.MAX_VALUE / 2);
		assertTrue(within(2000, () -> animation(animation).equals("a16")));
	}
}
