/*
 * Wires the buttons named ImageViewNavigation1, 2, and so on to open games, or to play animations
 * on the home screen, with a video ad shown on every third counted click. A button's tag is a type
 * that indexes classPool and the animation extras. Before acting, onClick informs the registered
 * listener, so the home screen can silence itself or play the animation itself.
 */
package com.selvoro.talking.maxthefirefighter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.selvoro.game.helicopter.GameHelicopterActivity;
import com.selvoro.game.hidrant.GameHidrantActivity;
import com.selvoro.game.rescue.GameRescueActivity;
import com.selvoro.marketing.VideoAd;

import java.util.Random;

public class Navigation implements View.OnClickListener {
	
	public interface OnNavigationListener{
		public void onNavigationClick(boolean ad, int animation);
	}
	
	private Activity activity;
	private OnNavigationListener onNavigationListener;
	
	public static final int GAME_HELICOPTER = 0;
	public static final int GAME_HIDRANT = 1;
	public static final int GAME_RESCUE = 2;
	public static final int HOME = -1;
	
	public static final int ANIMATION_DANCE = 3;
	public static final int ANIMATION_RANDOM = 4;
	
	private int type;
	/**
	 * Static, so the count is shared by all Navigation instances and screens. Starting at the
	 * limit makes the first counted click show an ad.
	 */
	private static int adCounter=3;
	private static final int adLimit=3;
	
	/**
	 * Indexed by button type: 0 to 2 are the games, and 3 and 4 (dance, random) open the main
	 * screen.
	 */
	private static final Class<?>[] classPool = new Class<?>[] {
		GameHelicopterActivity.class,
		GameHidrantActivity.class,
		GameRescueActivity.class,
		MainActivity.class,
		MainActivity.class
	};

	public Navigation(Activity activity, int type){
		this.activity = activity;
		this.type = type;
		loadResource();
	}
	
	private void loadResource(){
		int id = 0;
		for(int i=1;i<99;i++){
			id = activity.getResources()
					.getIdentifier("ImageViewNavigation"+i, "id", activity.getPackageName());
			if(id > 0) activity.findViewById(id).setOnClickListener(this);
			else break;
		}
	}
	
	private boolean isHomeAnimation(int type){
		if(this.type == HOME && (type == ANIMATION_DANCE || type == ANIMATION_RANDOM))
			return true;
		return false;
	}
	
	private void startIntent(int type, boolean ad){
		Intent intent = new Intent();
		
		if(ad){
			intent.setClass(activity, VideoAd.class);
			intent.putExtra(
					VideoAd.EXTRA_ACTIVITY_TARGET,
					classPool[type].getName());
		}else
			intent.setClass(activity, classPool[type]);
		
		// Games get -1, the no-animation value; both random picks are made on every call, but only
		// the one for the given type is sent.
		int[] intentExtraPool = new int[] {
				-1, 
				-1, 
				-1, 
				Animations.ANIMATION_DANCE[new Random().nextInt(Animations.ANIMATION_DANCE.length)], 
				Animations.ANIMATION_RANDOM[new Random().nextInt(Animations.ANIMATION_RANDOM.length)]
				};
		
		intent.putExtra(
				Animations.EXTRA_ANIMATION, 
				intentExtraPool[type]);
		
		activity.startActivity(intent);
		// A game screen closes itself when it navigates; the home screen stays underneath.
		if(this.type != HOME)
			activity.finish();
	}
	
	private boolean increaseAd(){
		boolean ad;
		
		// Clicks 1, 4, 7 and so on return true: the counter goes 3 -> 1 (ad), 2, 3, then 1 (ad)
		// again.
		if(adCounter==Navigation.adLimit){
			adCounter=1;
			ad = true;
		}else{
			adCounter++;
			ad = false;
		}
		return ad;
	}
	
	@Override
	public void onClick(View v) {
		int type = Integer.valueOf(v.getTag().toString());
		// A click on the current screen's own button is ignored, except for the animation buttons
		// on the home screen.
		if(this.type != type || isHomeAnimation(type)){
			boolean ad = increaseAd();
			
			if(onNavigationListener!=null)
				onNavigationListener.onNavigationClick(isHomeAnimation(type) ? ad : true, type);
			
			// A home animation without a due ad is handled only by the listener; everything else
			// starts an intent, through the ad screen when one is due.
			if(!isHomeAnimation(type) || ad) startIntent(type, ad);
		}
	}
	
	public void reset(){
		// Makes the next counted click show an ad.
		Navigation.adCounter=Navigation.adLimit;
	}
	
	public void setOnNavigationListener(OnNavigationListener onNavigationListener) {
		this.onNavigationListener = onNavigationListener;
	}
	
}
