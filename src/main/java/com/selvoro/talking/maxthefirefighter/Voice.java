/*
 * Two worker threads do the audio work. A listen thread reads the microphone at 8000 Hz, waits for
 * a loud read unless told to record at once, and keeps samples until enough quiet or 10 s. A play
 * thread writes the latest recording to an AudioTrack at a higher rate. Every public entry first
 * calls stop, which moves both session counters on, stops the audio objects under audioLock and
 * joins the threads. Threads report through post, whose runnables run on the main looper and drop
 * stale sessions.
 */
package com.selvoro.talking.maxthefirefighter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;

import java.util.Arrays;
import java.util.Random;

/**
 * The character's "talk back": listens on the microphone, records what is said and plays it back
 * at a higher sample rate, so it sounds higher and faster.
 */
public class Voice {
	
	public final static String PREFERENCES_SENSITY = "VoiceSensity";
	public final static String PREFERENCES_LISTEN = "VoiceListen";
	
	/**
	 * Playback rates, all above the recording rate, so every one of them sounds higher.
	 */
	public final static int [] AUDIO_FREQUENCY_OUT = {16000, 14000, 18000};
	
	/**
	 * Called on the main thread through post; sequence is the caller's value, passed back
	 * unchanged.
	 */
	public interface OnVoiceListener{
		public void OnRecordStart();
		public void OnRecordStop();
		public void OnPlayStart(int sequence);
		public void OnPlayStop(int sequence);
		public void OnError();
	}
	
	/**
	 * Microphone sample rate; every sample count below is at this rate, so QUIET_SAMPLES is 5600
	 * and MAX_SAMPLES is 80000.
	 */
	private final static int AUDIO_FREQUENCY_IN = 8000;
	/** One read holds 50 ms of sound. */
	private final static int READ_SAMPLES = AUDIO_FREQUENCY_IN / 20;
	/** A recording ends after 0.7 s of quiet once something was heard... */
	private final static int QUIET_SAMPLES = AUDIO_FREQUENCY_IN * 7 / 10;
	/** ...or after 2 s when the talk button started it and nothing was heard yet. */
	private final static int QUIET_SAMPLES_NOW = AUDIO_FREQUENCY_IN * 2;
	/** Recordings are cut at 10 s. */
	private final static int MAX_SAMPLES = AUDIO_FREQUENCY_IN * 10;
	/** Playback data goes to the track in pieces, so a stop is noticed between them. */
	private final static int WRITE_BYTES = 4096;
	/** How long stop() waits for a worker thread to let go of its audio object. */
	private final static int JOIN_MILLIS = 1000;
	
	/**
	 * Default loudness limit, compared with the largest absolute sample of a read, which ranges
	 * from 0 to 32768.
	 */
	private final static String SENSITY_DEFAULT = "2000";
	/**
	 * Stored values of the listen option; any value other than "1", including a missing one, means
	 * listen all the time.
	 */
	private final static String LISTEN_ALWAYS = "0";
	private final static String LISTEN_BUTTON = "1";
	
	/**
	 * Codes up to EVENT_RECORD_ERROR belong to listening and are checked against listenSession,
	 * the rest against playSession, so this numbering order matters.
	 */
	private final static int EVENT_RECORD_START = 0;
	private final static int EVENT_RECORD_STOP = 1;
	private final static int EVENT_RECORD_ERROR = 2;
	private final static int EVENT_PLAY_START = 3;
	private final static int EVENT_PLAY_STOP = 4;
	private final static int EVENT_PLAY_ERROR = 5;
	
	/**
	 * A finished recording. The samples never change after it is built.
	 */
	private static class Recording{
		private final int id;
		private final short [] samples;
		
		private Recording(int id, short [] samples){
			this.id = id;
			this.samples = samples;
		}
	}
	
	private Activity activity;
	private ImageView talkButton;
	private OnVoiceListener onVoiceListener;
	/**
	 * Bound to the main looper, so events and button changes run on the UI thread whichever thread
	 * posts them.
	 */
	private final Handler handler;
	private final Random random = new Random();
	/**
	 * Guards audioRecord and audioTrack, which the worker threads set and clear while stop and
	 * release stop or release them.
	 */
	private final Object audioLock = new Object();
	
	/**
	 * volatile because the listen thread reads it on every read while the UI thread may change it.
	 */
	private volatile int amplitudeLimit = Integer.valueOf(SENSITY_DEFAULT);
	/**
	 * -1 means no automatic limit; once it is 0 or more, readPreferences no longer overwrites
	 * amplitudeLimit.
	 */
	private int amplitudeLimitAutomatically = -1;
	private boolean listenOnButtonOnly = false;
	private boolean randomFrequency = false;
	/**
	 * Set by release; from then on listen and play return at once.
	 */
	private boolean released = false;
	
	/**
	 * Each listen and each play gets a session number. stop() moves the number on, so anything a
	 * finished or stopped thread still posts is dropped on the UI thread.
	 */
	private volatile int listenSession = 0;
	private volatile int playSession = 0;
	
	private Thread listenThread;
	private Thread playThread;
	/**
	 * The object a worker thread is using, published under audioLock so stop can wake that thread;
	 * null when no thread holds one.
	 */
	private AudioRecord audioRecord;
	private AudioTrack audioTrack;
	
	/**
	 * Written by the listen thread and read by play on the calling thread, so both fields are
	 * volatile.
	 */
	private volatile Recording lastRecording;
	private volatile int lastVoiceID = 0;
	
	public Voice(Activity activity, ImageView talkButton) {
		this.activity = activity;
		this.talkButton = talkButton;
		
		handler = new Handler(Looper.getMainLooper());
		
		setButton(R.drawable.btn_talk_listening);
		
		// The talk button always records at once, in both listen modes.
		talkButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				listen(true);
			}
		});
	}
	
	public void setOnVoiceListener(OnVoiceListener onVoiceListener) {
		this.onVoiceListener = onVoiceListener;
	}
	
	/**
	 * Reads the sensitivity and the listen mode from the default preferences, the file Audio reads.
	 */
	public void readPreferences(){
		SharedPreferences appPreferences = activity.getSharedPreferences(activity.getPackageName() + "_preferences", Context.MODE_PRIVATE);
		
		int sensity;
		String listen;
		try{
			sensity = Integer.valueOf(appPreferences.getString(PREFERENCES_SENSITY, SENSITY_DEFAULT));
		}catch(RuntimeException e){
			// Not a number, or not stored as a string.
			sensity = Integer.valueOf(SENSITY_DEFAULT);
		}
		try{
			listen = appPreferences.getString(PREFERENCES_LISTEN, LISTEN_ALWAYS);
		}catch(RuntimeException e){
			listen = LISTEN_ALWAYS;
		}
		
		// A null or unknown value falls back to listening all the time.
		listenOnButtonOnly = LISTEN_BUTTON.equals(listen);
		
		// A limit set automatically wins over the options.
		if(amplitudeLimitAutomatically < 0)
			amplitudeLimit = sensity;
	}
	
	/**
	 * 0 or more replaces the sensitivity from the options, -1 leaves it.
	 */
	public void setAmplitudeLimitAutomatically(int limit){
		// A negative value is ignored, so once an automatic limit is set it cannot be cleared
		// here.
		if(limit < 0) return;
		amplitudeLimitAutomatically = limit;
		amplitudeLimit = limit;
	}
	
	public void setRandom(boolean random){
		randomFrequency = random;
	}
	
	public int getLastVoiceID(){
		return lastVoiceID;
	}
	
	/**
	 * With now false, waits for a sound louder than the limit before recording (only when the
	 * options say to listen all the time). With now true, records at once.
	 */
	public void listen(boolean now){
		if(released) return;
		// Never record while playing, or the character would hear itself.
		stop();
		
		// stop has already run, so in button mode a call without now still ends the current
		// recording or playback.
		if(!now && listenOnButtonOnly) return;
		
		// Taken after stop moved the counter on, so this number stays current until the next stop.
		final int session = listenSession;
		final boolean recordNow = now;
		
		listenThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				record(session, recordNow);
			}
		}, "Voice listen");
		listenThread.start();
	}
	
	/**
	 * Plays a recording at the given sample rate, or at a random one of AUDIO_FREQUENCY_OUT when
	 * setRandom(true) was called. Without that recording, OnPlayStop follows at once.
	 */
	public void play(int voiceId, int frequency, final int sequence){
		if(released) return;
		stop();
		
		final int session = playSession;
		// Read once into a local, so the checks and the thread use the same recording even if a
		// newer one is kept meanwhile.
		final Recording recording = lastRecording;
		
		// The id must match: a voiceId whose recording has since been replaced plays nothing and
		// only reports the stop.
		if(recording == null || recording.id != voiceId || recording.samples.length == 0){
			post(EVENT_PLAY_STOP, session, sequence);
			return;
		}
		
		// With random off, a rate of 8000 becomes 16000 while 22050 is kept; with random on the
		// given rate is ignored.
		if(randomFrequency || frequency <= AUDIO_FREQUENCY_IN)
			frequency = AUDIO_FREQUENCY_OUT[randomFrequency ? random.nextInt(AUDIO_FREQUENCY_OUT.length) : 0];
		
		final int playFrequency = frequency;
		
		// Posted before the thread starts, so OnPlayStart is queued ahead of any stop or error the
		// thread posts.
		post(EVENT_PLAY_START, session, sequence);
		
		playThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				playRecording(session, recording.samples, playFrequency, sequence);
			}
		}, "Voice play");
		playThread.start();
	}
	
	/**
	 * Ends listening, recording and playing. Safe to call at any time, and more than once.
	 */
	public void stop(){
		// Moved on before the audio objects are stopped, so a thread woken by that stop sees a
		// changed session and leaves its loop without posting.
		listenSession++;
		playSession++;
		
		// Stopping the audio objects wakes a thread blocked in read or write. The threads release
		// them themselves.
		synchronized (audioLock) {
			if(audioRecord != null){
				try{
					audioRecord.stop();
				}catch(IllegalStateException e){
				}
			}
			if(audioTrack != null){
				try{
					audioTrack.pause();
					audioTrack.flush();
				}catch(IllegalStateException e){
				}
			}
		}
		
		// Interrupts each thread, which also ends the play thread's sleep, then waits up to 1000
		// ms; the field is cleared either way.
		listenThread = joinThread(listenThread);
		playThread = joinThread(playThread);
		
		setButton(R.drawable.btn_talk_listening);
	}
	
	public void release(){
		stop();
		released = true;
		
		// Only left over when a thread did not end in time.
		synchronized (audioLock) {
			if(audioRecord != null){
				audioRecord.release();
				audioRecord = null;
			}
			if(audioTrack != null){
				audioTrack.release();
				audioTrack = null;
			}
		}
	}
	
	/**
	 * Returns null so the caller clears its field in the same line. A thread still alive after the
	 * wait releases its own audio object later in its finally block.
	 */
	private Thread joinThread(Thread thread){
		if(thread != null){
			thread.interrupt();
			try{
				thread.join(JOIN_MILLIS);
			}catch(InterruptedException e){
				// Puts the interrupt flag back on the calling thread.
				Thread.currentThread().interrupt();
			}
		}
		return null;
	}
	
	/**
	 * Runs on the listen thread until the recording is done or the session is stopped.
	 */
	private void record(int session, boolean now){
		AudioRecord record = null;
		
		try{
			int minBufferSize = AudioRecord.getMinBufferSize(AUDIO_FREQUENCY_IN, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			// A value of 0 or less is an error code for an unsupported format, not a size.
			if(minBufferSize <= 0){
				post(EVENT_RECORD_ERROR, session, 0);
				return;
			}
			
			// Half a second of buffer, so a slow thread does not lose sound.
			record = new AudioRecord(MediaRecorder.AudioSource.MIC, AUDIO_FREQUENCY_IN,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
					Math.max(minBufferSize, AUDIO_FREQUENCY_IN));
			
			synchronized (audioLock) {
				// If stop ran after this thread began, the session is stale; the record is never
				// published and the finally block releases it.
				if(session != listenSession) return;
				audioRecord = record;
			}
			
			// A failed construction gives an uninitialized object instead of throwing; it is
			// reported, and released in finally.
			if(record.getState() != AudioRecord.STATE_INITIALIZED){
				post(EVENT_RECORD_ERROR, session, 0);
				return;
			}
			
			record.startRecording();
			
			if(record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING){
				post(EVENT_RECORD_ERROR, session, 0);
				return;
			}
			
			short [] buffer = new short[READ_SAMPLES];
			// Holds up to the 10 s limit; the kept recording is a trimmed copy of it.
			short [] samples = new short[MAX_SAMPLES];
			int length = 0;
			// The end of the last loud read, so the quiet tail can be cut off.
			int lengthLoud = 0;
			int quiet = 0;
			// When recording at once, every read is kept from the start; otherwise reads are
			// dropped until one is loud.
			boolean recording = now;
			boolean heard = false;
			
			if(now) post(EVENT_RECORD_START, session, 0);
			
			while(session == listenSession){
				int read = record.read(buffer, 0, buffer.length);
				
				// Checked again because stop wakes the blocked read; data read after a stop is not
				// kept.
				if(session != listenSession) break;
				if(read < 0){
					post(EVENT_RECORD_ERROR, session, 0);
					break;
				}
				if(read == 0) continue;
				
				boolean loud = amplitude(buffer, read) > amplitudeLimit;
				
				if(!recording){
					if(!loud) continue;
					recording = true;
					post(EVENT_RECORD_START, session, 0);
				}
				
				// Caps the copy at the space left, so the last read may be shortened and length
				// ends at exactly 80000.
				read = Math.min(read, MAX_SAMPLES - length);
				System.arraycopy(buffer, 0, samples, length, read);
				length += read;
				
				if(loud){
					heard = true;
					quiet = 0;
					lengthLoud = length;
				}else{
					// quiet counts the samples since the last loud read.
					quiet += read;
				}
				
				// After speech, 14 quiet reads of 400 reach 5600 samples and end it; from the
				// button with only silence, 40 reads reach 16000 (2 s), and all of that silence is
				// kept.
				if(length >= MAX_SAMPLES || quiet >= (heard ? QUIET_SAMPLES : QUIET_SAMPLES_NOW)){
					// Keep one read of the quiet tail, so the voice does not end abruptly.
					int keep = heard ? Math.min(length, lengthLoud + READ_SAMPLES) : length;
					keepRecording(Arrays.copyOf(samples, keep));
					post(EVENT_RECORD_STOP, session, 0);
					break;
				}
			}
		}catch(RuntimeException e){
			post(EVENT_RECORD_ERROR, session, 0);
		}finally{
			// Released here in every case, under the lock so stop never touches a released object;
			// the field is cleared only while it still points to this record.
			if(record != null){
				synchronized (audioLock) {
					try{
						record.stop();
					}catch(IllegalStateException e){
					}
					record.release();
					if(audioRecord == record) audioRecord = null;
				}
			}
		}
	}
	
	/**
	 * lastRecording is written before lastVoiceID, so a caller that sees the new id also sees its
	 * recording. Ids start at 1, so an id of 0 never matches.
	 */
	private void keepRecording(short [] samples){
		int id = lastVoiceID + 1;
		lastRecording = new Recording(id, samples);
		lastVoiceID = id;
	}
	
	/**
	 * The loudest sample of a read.
	 */
	private static int amplitude(short [] buffer, int length){
		int max = 0;
		for(int i = 0; i < length; i++){
			int value = Math.abs(buffer[i]);
			if(value > max) max = value;
		}
		return max;
	}
	
	/**
	 * Runs on the play thread: writes the samples to a track, waits until they have played, then
	 * reports the end.
	 */
	@SuppressWarnings("deprecation")
	private void playRecording(int session, short [] samples, int frequency, int sequence){
		AudioTrack track = null;
		
		try{
			// 16-bit PCM is little-endian.
			byte [] data = new byte[samples.length * 2];
			for(int i = 0; i < samples.length; i++){
				// Low byte first: the sample 0x1234 becomes the bytes 0x34, 0x12.
				data[i * 2] = (byte)samples[i];
				data[i * 2 + 1] = (byte)(samples[i] >> 8);
			}
			
			int minBufferSize = AudioTrack.getMinBufferSize(frequency, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
			if(minBufferSize <= 0){
				post(EVENT_PLAY_ERROR, session, sequence);
				return;
			}
			
			// The buffer holds at least one 4096-byte piece of writing.
			track = new AudioTrack(AudioManager.STREAM_MUSIC, frequency,
					AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
					Math.max(minBufferSize, WRITE_BYTES), AudioTrack.MODE_STREAM);
			
			synchronized (audioLock) {
				// Same stale-session check as in record; the track is released in finally.
				if(session != playSession) return;
				audioTrack = track;
			}
			
			if(track.getState() != AudioTrack.STATE_INITIALIZED){
				post(EVENT_PLAY_ERROR, session, sequence);
				return;
			}
			
			track.play();
			long start = SystemClock.uptimeMillis();
			
			int offset = 0;
			// Each write is at most 4096 bytes, 2048 samples, so a session change is seen between
			// pieces; at 16000 Hz a piece is 128 ms.
			while(offset < data.length && session == playSession){
				int written = track.write(data, offset, Math.min(WRITE_BYTES, data.length - offset));
				// A result of 0 or an error code ends writing, but the wait and the stop event
				// below still follow.
				if(written <= 0) break;
				offset += written;
			}
			
			// The track still plays what it holds, so wait for the whole duration.
			long rest = start + samples.length * 1000L / frequency - SystemClock.uptimeMillis();
			if(rest > 0 && session == playSession)
				Thread.sleep(rest);
			
			// Also reached after a stop; post then drops the event because the session has moved
			// on.
			post(EVENT_PLAY_STOP, session, sequence);
		}catch(InterruptedException e){
			// stop() interrupts, and its session has already moved on.
		}catch(RuntimeException e){
			post(EVENT_PLAY_ERROR, session, sequence);
		}finally{
			if(track != null){
				synchronized (audioLock) {
					try{
						track.stop();
					}catch(IllegalStateException e){
					}
					track.release();
					if(audioTrack == track) audioTrack = null;
				}
			}
		}
	}
	
	/**
	 * Hands an event to the UI thread. It is dropped there when its session was stopped meanwhile.
	 */
	private void post(final int event, final int session, final int sequence){
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				boolean listenEvent = event <= EVENT_RECORD_ERROR;
				// Drops the event if stop ran after the worker thread captured its session.
				if(session != (listenEvent ? listenSession : playSession)) return;
				
				switch (event) {
				case EVENT_RECORD_START:
					setButton(R.drawable.btn_talk_recording);
					if(onVoiceListener != null) onVoiceListener.OnRecordStart();
					break;
				case EVENT_RECORD_STOP:
					setButton(R.drawable.btn_talk_listening);
					if(onVoiceListener != null) onVoiceListener.OnRecordStop();
					break;
				case EVENT_PLAY_START:
					setButton(R.drawable.btn_talk_talking);
					if(onVoiceListener != null) onVoiceListener.OnPlayStart(sequence);
					break;
				case EVENT_PLAY_STOP:
					setButton(R.drawable.btn_talk_listening);
					if(onVoiceListener != null) onVoiceListener.OnPlayStop(sequence);
					break;
				case EVENT_PLAY_ERROR:
					// The character still has to go back to waiting.
					setButton(R.drawable.btn_talk_listening);
					if(onVoiceListener != null){
						onVoiceListener.OnError();
						// Checked again because OnError may have called stop or play, which moves
						// the session on and makes this stop event stale.
						if(session == playSession) onVoiceListener.OnPlayStop(sequence);
					}
					break;
				// EVENT_RECORD_ERROR lands here.
				default:
					setButton(R.drawable.btn_talk_listening);
					if(onVoiceListener != null) onVoiceListener.OnError();
					break;
				}
			}
		});
	}
	
	/**
	 * Changes the talk button on the UI thread, at once when already there.
	 */
	private void setButton(final int resId){
		// On the main thread the change is immediate; from a worker thread it is queued behind
		// whatever is already posted to the main looper.
		if(Looper.myLooper() == Looper.getMainLooper()){
			talkButton.setImageResource(resId);
		}else{
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					talkButton.setImageResource(resId);
				}
			});
		}
	}
	
}
