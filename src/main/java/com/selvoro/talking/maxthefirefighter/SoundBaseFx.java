/*
 * For each family name, counts how many consecutive raw resources name0, name1, ... exist, and
 * hands those counts to SoundPool, which loads them with indices running on across the families.
 * first[i] holds the index where family i starts, so play(family, sound) becomes a single pool
 * index.
 */
package com.selvoro.talking.maxthefirefighter;

import android.content.Context;

import java.util.Random;

/**
 * Families of effect sounds: each non-empty name is a family of raw sounds name0, name1, ...,
 * loaded until the first missing one.
 */
public class SoundBaseFx extends SoundPool {
	
	private int [] first;
	private int [] counts;
	
	public SoundBaseFx(Context context, int maxStreams, String [] names) {
		// count runs here for the superclass, which needs the counts before this class's fields
		// exist, and again below for the field.
		super(context, maxStreams, names, count(context, names));
		counts = count(context, names);
		first = new int[names.length];
		// Running sum: counts {3,0,2} give first {0,3,3}, so sound 1 of family 2 is pool index 4.
		for(int i = 1; i < names.length; i++)
			first[i] = first[i-1] + counts[i-1];
	}
	
	private static int [] count(Context context, String [] names){
		int [] counts = new int[names.length];
		for(int i = 0; i < names.length; i++){
			// An empty name keeps a count of 0, so play on that family does nothing.
			if(names[i].length() == 0) continue;
			while(context.getResources().getIdentifier(names[i] + counts[i], "raw", context.getPackageName()) != 0)
				counts[i]++;
		}
		return counts;
	}
	
	/**
	 * Plays sound `sound` of the family; -1 picks one at random.
	 */
	public void play(int family, int sound, boolean loop){
		if(counts[family] == 0) return;
		if(sound == -1) sound = new Random().nextInt(counts[family]);
		play(first[family] + sound, loop);
	}

}
