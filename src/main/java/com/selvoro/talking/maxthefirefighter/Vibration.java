/*
 * Gets the system vibrator, reads an on/off flag from the shared preferences file named after the
 * package, and vibrates for 300 ms only for three animation constants. readPreferences must be
 * called to pick up a changed option; until then vibration is on.
 */
package com.selvoro.talking.maxthefirefighter;

import android.content.Context;
import android.os.Vibrator;

/**
 * A short vibration for the touch reactions that shake the character, when the options allow it.
 */
public class Vibration {
	
	public final static String PREFERENCES_VIBRATION = "Vibration";
	private final static long DURATION = 300;
	
	private Context context;
	private Vibrator vibrator;
	private boolean vibrationOn = true;
	
	public Vibration(Context context) {
		this.context = context;
		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	}
	
	/**
	 * Package name plus "_preferences" is the file PreferenceManager uses for default preferences,
	 * so the choice made in UserPreferencesActivity is read here.
	 */
	public void readPreferences(){
		// Same file that Audio reads.
		vibrationOn = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
				.getBoolean(PREFERENCES_VIBRATION, true);
	}
	
	public void vibrate(int animation){
		if(vibrationOn && (animation == Animations.ANIMATION_GODOWN
				|| animation == Animations.ANIMATION_HELMET
				|| animation == Animations.ANIMATION_ANSWER_PHONE))
			vibrator.vibrate(DURATION);
	}
	
	public void stop(){
		// Ends a vibration still running, whether or not the option is on.
		vibrator.cancel();
	}

}
