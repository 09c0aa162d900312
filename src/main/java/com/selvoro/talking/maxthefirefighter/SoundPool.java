/*
 * Wraps the platform SoundPool. For each id it loads the raw resources named id plus a number,
 * mapping a running index to the loaded sample id. play looks up that index and starts it. When
 * the platform play returns 0 because the sample has not loaded yet, the sample is remembered and
 * the load-complete listener starts it later. Only one stream is tracked, so stop ends the latest
 * sound and cancels a pending start.
 */
package com.selvoro.talking.maxthefirefighter;

import android.content.Context;
import android.media.AudioManager;
import android.util.SparseIntArray;

/**
 * Sounds of the frame animations. For each id, the raw sounds id0, id1, ... that exist are loaded,
 * so that sound index N belongs to animation index N; an index without a sound plays nothing.
 */
public class SoundPool {
	
	private android.media.SoundPool soundPool;
	// sound index -> sound id in the pool
	private SparseIntArray sounds = new SparseIntArray();
	private int streamID = 0;
	// a sound asked for before it finished loading plays once it has loaded
	private int pendingSoundID = 0;
	private boolean pendingLoop;
	
	public SoundPool(Context context, int maxStreams, String [] ids, int [] counts) {
		soundPool = new android.media.SoundPool(maxStreams, AudioManager.STREAM_MUSIC, 0);
		soundPool.setOnLoadCompleteListener(new android.media.SoundPool.OnLoadCompleteListener() {
			
			@Override
			public void onLoadComplete(android.media.SoundPool pool, int sampleId, int status) {
				// Status 0 means success. Only the sample asked for last is started; a newer play
				// replaces the earlier pending request.
				if(status == 0 && sampleId == pendingSoundID){
					pendingSoundID = 0;
					streamID = soundPool.play(sampleId, 1, 1, 1, pendingLoop ? -1 : 0, 1);
				}
			}
		});
		
		// Indices go on across the ids, as FrameAnimation's animations do.
		int index = 0;
		for(int i = 0; i < ids.length; i++){
			// counts[i] bounds j: ids {"a"} and counts {3} give indices 0..2 for a0, a1, a2, and a
			// missing a1 leaves index 1 unmapped.
			for(int j = 0; j < counts[i]; j++, index++){
				int resID = context.getResources().getIdentifier(ids[i] + j, "raw", context.getPackageName());
				if(resID != 0) sounds.put(index, soundPool.load(context, resID, 1));
			}
		}
	}
	
	public void play(int index, boolean loop){
		int soundID = sounds.get(index);
		// SparseIntArray.get returns 0 for an index with no loaded sound, so such an index plays
		// nothing.
		if(soundID == 0) return;
		// A loop value of -1 repeats until stopped; 0 plays once.
		streamID = soundPool.play(soundID, 1, 1, 1, loop ? -1 : 0, 1);
		if(streamID == 0){
			pendingSoundID = soundID;
			pendingLoop = loop;
		}
	}
	
	public void stop(){
		// Cleared first, so a load that completes after stop does not start the sound.
		pendingSoundID = 0;
		if(streamID != 0){
			soundPool.stop(streamID);
			streamID = 0;
		}
	}
	
	public void release(){
		stop();
		soundPool.release();
	}

}
