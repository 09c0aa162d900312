/*
 * Activity that builds the options from an XML resource and then fills the volume list at run
 * time, because its levels depend on the device's maximum for the music stream.
 */
package com.selvoro.talking.maxthefirefighter;

import android.media.AudioManager;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

/**
 * Options screen. It saves to the default shared preferences, the file that Audio, Voice and
 * Vibration read.
 */
public class UserPreferencesActivity extends PreferenceActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences_main);
		
		// The volume offers the music stream's levels 0..max, stored as strings as Audio reads them.
		int max = ((AudioManager) getSystemService(AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// With a maximum of 15 the list has 16 entries, "0" to "15", and each shown entry is also
		// its stored value.
		String [] volumes = new String[max+1];
		for(int i = 0; i <= max; i++)
			volumes[i] = String.valueOf(i);
		ListPreference volume = (ListPreference) findPreference(Audio.PREFERENCES_VOLUME);
		volume.setEntries(volumes);
		volume.setEntryValues(volumes);
	}

}
