/*
 * Maps animation numbers, the indexes of the frame sets FrameAnimation loads for the id "a", to
 * the groups MainActivity uses to pick sounds, voice handling and follow-up animations. Single
 * animations are plain constants; groups are arrays that the is...Animation helpers search
 * linearly.
 */
package com.selvoro.talking.maxthefirefighter;

public class Animations {
	
	/* 
	 * 1 -> Wait
	 * 0 -> Hallo
	 * 7,9,11,13 -> Dancing
	 * 0,2,6,15,17 -> Random
	 * 16 -> Listen
	 * 5 -> Talk
	 * */
	
	public final static String ANIMATION_ID = "a";
	/**
	 * Equals the -1 that FrameAnimation.currentAnimation reports when nothing plays, which
	 * MainActivity.onStart checks.
	 */
	public final static int NO_ANIMATION = -1;
	public final static int ANIMATION_START = 0;
	public final static int ANIMATION_WAIT = 1;
	public final static int ANIMATION_GODOWN = 15;
	public final static int ANIMATION_TALK_RANDOM = 17;
	public final static int ANIMATION_HALLO = 0;
	public final static int ANIMATION_ANSWER_PHONE = 2;
	public final static int ANIMATION_HELMET = 6;
	/**
	 * MainActivity picks from this with Random.nextInt(length), so each of the five entries is
	 * equally likely; 17 is turned into the talk animation 5 before it plays.
	 */
	public final static int [] ANIMATION_RANDOM = {ANIMATION_HALLO, ANIMATION_ANSWER_PHONE, ANIMATION_HELMET, ANIMATION_GODOWN, ANIMATION_TALK_RANDOM};
	
	public final static String EXTRA_ANIMATION = "Animation";
	
	public final static int [] ANIMATION_LISTEN = {16};
	public final static int [] ANIMATION_TALK = {5};
	public final static int [] ANIMATION_DANCE = {7,9,11,13};
	
	static boolean isWaitAnimation(int animation){
		return ANIMATION_WAIT==animation;
	}
	
	/**
	 * Returns false for any number not in the array, including -1.
	 */
	static boolean isListenAnimation(int animation){
		boolean bool = false;
		for (int listenAnimation : ANIMATION_LISTEN) {
			if(listenAnimation==animation){
				bool = true;
				break;
			}
		}
		return bool;
	}
	
	static boolean isTalkAnimation(int animation){
		boolean bool = false;
		for (int talkAnimation : ANIMATION_TALK) {
			if(talkAnimation==animation){
				bool = true;
				break;
			}
		}
		return bool;
	}

	static boolean isDanceAnimation(int animation){
		boolean bool = false;
		for (int danceAnimation : ANIMATION_DANCE) {
			if(danceAnimation==animation){
				bool = true;
				break;
			}
		}
		return bool;
	}
	
}
