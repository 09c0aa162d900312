/*
 * Plays frame-by-frame animations in one ImageView from drawables found by name when the object is
 * built. loadResource collects one list of resource ids per animation. play copies a list forwards
 * and reversed, stops the running playback and starts a Timer whose ticks, every 100 ms, are
 * posted through a Handler so each frame is decoded and set on the thread that created this
 * object. The listener gets every frame index and the end of finite runs.
 */
package com.selvoro.talking.maxthefirefighter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class FrameAnimation {
	
	private ArrayList<ArrayList<Integer>> imagePool = new ArrayList<ArrayList<Integer>>();
	private OnFrameAnimationListener onFrameAnimationListener;
	private final Handler handler = new Handler();
	
	/**
	 * Holds -1 while nothing plays; stop() resets it, and MainActivity compares it with
	 * Animations.NO_ANIMATION.
	 */
	private int animationPlaying = -1;
	
	private Context context;
	private ImageView imageView;
	private String [] ids;
	private Activity activity;
	private BitmapFactory.Options bitmapFactoryOptions;
	private Timer timer;
	
	/**
	 * Negative repeat modes; a positive value is a count of passes, and 0 makes play return at
	 * once.
	 */
	public static final int LOOP = -1;
	public static final int PINGPONG = -2;
	public static final int REVERSE = -3;
	
	public static final int ONE_TIME = 1;	
	public static final int FRAME_BASE = 30;
	
	public interface OnFrameAnimationListener{
		public void onSlide(int frame);
		public void onAnimationFinish(int animation);
	}
	
	public FrameAnimation(Activity activity, ImageView imageView, String [] ids) {
		this.activity = activity;
		this.imageView = imageView;
		this.ids = ids;
		
		context = imageView.getContext();
		
		bitmapFactoryOptions = new BitmapFactory.Options();
		
		bitmapFactoryOptions.inScaled = false;
		bitmapFactoryOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		
		loadResource();
	}
	
	/**
	 * For id "a", names such as a0_00, a0_01 form animation 0 and a1_00 onwards animation 1.
	 * Frames stop at the first missing number and animations at the first one with no frames, so
	 * the indexes stay contiguous. An id ending in a digit is taken as the name of one animation.
	 */
	public void loadResource(){
		
		int frame,idFrame,animationCount;
		int digits=0;
		
		ArrayList<Integer> imagePoolChild;
		
		for (String id : ids) {
			if(id.matches(".*\\d$")) animationCount = 1;
			else animationCount = 999;
			
			for(int i=0;i<animationCount;i++){
				imagePoolChild = new ArrayList<Integer>();
				digits = 0;
				
				for(frame=0;frame<999;frame++){
					String resTitle;
					
					if(animationCount == 999)	resTitle = id+i;
					else resTitle = id;
					
					// find the zero padding width used by the frame names
					if(digits == 0){
						// Runs once per animation, at frame 0, trying widths 1 to 3; if none
						// matches, digits ends as 4 and the lookups below use 4-digit names.
						for(digits=1;digits<4;digits++){
							int resID = context.getResources().getIdentifier(
									resTitle+"_"+String.format("%0"+digits+"d", frame), "drawable", context.getPackageName());
							if(resID > 0) break;
						}
					}
					
					idFrame = context.getResources().getIdentifier(
							resTitle+"_"+String.format("%0"+digits+"d", frame), "drawable", context.getPackageName());
					
					// getIdentifier returns 0 for an unknown name, which ends this animation's
					// frames.
					if(idFrame==0)
						break;
					imagePoolChild.add(idFrame);
				}
				
				if(imagePoolChild.size()==0)
					break;				
				imagePool.add(imagePoolChild);
			}
		}
	}

	public void play(final int animation, final int repeats){
		// Out-of-range indexes, empty lists and zero repeats leave any current playback running,
		// because they return before stop().
		if(animation >= imagePool.size()) return;
		final int sizeAnimation = imagePool.get(animation).size();
		if(sizeAnimation == 0 || repeats == 0) return;
		
		ArrayList<ArrayList<Integer>> animationPool = new ArrayList<ArrayList<Integer>>();
		ArrayList<Integer> imagePoolForward = new ArrayList<Integer>(sizeAnimation);
		ArrayList<Integer> imagePoolReverse = new ArrayList<Integer>(sizeAnimation);
		
		int resID;
		
		for (Iterator<Integer> resIDIterator = imagePool.get(animation).iterator(); resIDIterator.hasNext(); ) {
			resID = resIDIterator.next();
			imagePoolForward.add(resID);
			imagePoolReverse.add(resID);
		}
		animationPool.add(imagePoolForward);
		Collections.reverse(imagePoolReverse);
		animationPool.add(imagePoolReverse);
		
		// Cancels the old timer and its queued ticks, so only the new runnable, starting at frame
		// 0, draws.
		stop();
		animationPlaying = animation;
		
		Runnable runnable = new Runnable() {
			
			// sort picks the forward (0) or reversed (1) list, framePosition -1 marks a finished
			// run whose later ticks do nothing, and counter counts passes begun.
			private int sort = 0;
			private int framePosition = 0;
			private int counter = 1;
			
			@Override
			public void run() {
				if(framePosition > -1){
					if(repeats == REVERSE) sort = 1;
					imageView.setImageBitmap(BitmapFactory.decodeResource(context.getResources(),animationPool.get(sort).get(framePosition), bitmapFactoryOptions));
					
					if(!activity.isFinishing() && onFrameAnimationListener != null)
						onFrameAnimationListener.onSlide(framePosition);
					
					framePosition++;
					
					// With 4 frames and repeats 3: after frames 0 to 3 counter is 1, so the pass
					// restarts and counter becomes 2; the third end finishes. LOOP never counts.
					// PINGPONG always meets counter >= -2, flips direction and resumes at index 1,
					// so the turning frame is not shown twice and no finish is reported. REVERSE
					// forces the reversed list and finishes after one pass.
					if(framePosition >= sizeAnimation){
						if(repeats != LOOP && counter >= repeats){
							if(repeats == PINGPONG){
								framePosition = 1;
								sort = (sort == 0) ? 1 : 0;
							}else{
								framePosition = -1;
								if(!activity.isFinishing() && onFrameAnimationListener != null)
									onFrameAnimationListener.onAnimationFinish(animation);
							}
						}else{
							framePosition = 0;
							if(repeats != LOOP) counter++;
						}
					}
				}
			}
		};
		// The Timer runs on its own thread, and the handler moves each view update to its own
		// thread. Ticks keep arriving after a finish until stop() is called.
		timer = new Timer();
		timer.schedule(new TimerTask() {
		    @Override
		    public void run() {
		        handler.post(runnable);
		    }
		}, 0, 100);
	}
	
	public void stop(){
		if(timer != null){
			timer.cancel();
			timer = null;
		}
		// ticks the old timer already queued must not draw or finish over the next animation
		handler.removeCallbacksAndMessages(null);
		animationPlaying = -1;
		System.gc();
	}
	
	public int getLength(){
		return imagePool.size();
	}
	
	public int currentAnimation(){
		return animationPlaying;
	}
	
	public void setVisibility(int visibility){
		imageView.setVisibility(visibility);
	}
	
	public void setScaleType(ImageView.ScaleType scaleType){
		imageView.setScaleType(scaleType);
	}

	public void setOnFrameAnimationListener(
			OnFrameAnimationListener onFrameAnimationListener) {
		this.onFrameAnimationListener = onFrameAnimationListener;
	}
	
}
