/*
 * Holds a single app-wide setting: the class names of the video ad providers built into the app.
 */
package com.selvoro.talking.maxthefirefighter;

import com.selvoro.marketing.Kaufcom;

public class Options {
	
	/**
	 * Class names of the video ad providers in this app, matched against the ad server's list.
	 */
	public final static String [] VIDEOAD_PROVIDER_LOCAL = {Kaufcom.class.getName()};

}
