/*
 * Sets the music stream volume once, in the constructor: to the integer held as a string under
 * "Volume" in the <package>_preferences file, or to 80 percent of the stream maximum when nothing
 * is stored.
 */
package com.selvoro.talking.maxthefirefighter;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;

public class Audio {
	
	public final static String PREFERENCES_VOLUME = "Volume";
	
	private AudioManager audioManager;
	
	Audio(Context context, SharedPreferences sharedPreferences) {
		SharedPreferences appPreferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
		
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		
		int newVolume;
		int volume = Integer.valueOf(appPreferences.getString(PREFERENCES_VOLUME, "-1"));
		
		// With no stored value the volume is only ever raised; e.g. a maximum of 15 gives
		// 15*80/100 = 12 by integer division, applied only if the current volume is below 12.
		if(volume==-1){
			newVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)*80/100;
			if(newVolume>audioManager.getStreamVolume(AudioManager.STREAM_MUSIC))
				setVolume(newVolume);
		}else{
			if(volume!=audioManager.getStreamVolume(AudioManager.STREAM_MUSIC))
				setVolume(volume);
		}
	}
	
	private void setVolume(int vol){
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, AudioManager.FLAG_PLAY_SOUND);
	}

}
