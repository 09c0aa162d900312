/*
 * Builds a full-size image inside the given layout and makes the whole layout the click target.
 * start and stop only switch the layout's visibility. A click while it is shown hides it and then
 * calls onFinish, so the game learns the tutorial was dismissed. Until a listener is set, a tap
 * only hides the tutorial.
 */
package com.selvoro.game;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selvoro.talking.maxthefirefighter.Background;

/**
 * Shows a game's tutorial image over the game; a tap hides it and lets the game start.
 */
public class Tutorial implements View.OnClickListener
{
   public interface OnTutorialListener
   {
      public void onFinish();
   }

   // member's
   private LinearLayout			linearLayout;
   private OnTutorialListener	onTutorialListener;

   // methods
   public Tutorial(final Activity activity, final LinearLayout linearLayout, final int drawable)
   {
      // Kept because start, stop and onClick all act on the container, not on the image.
      this.linearLayout = linearLayout;
      final ImageView imageView = new ImageView(activity);
      imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
			LinearLayout.LayoutParams.FILL_PARENT));
      Background.setResource(imageView, drawable);
      linearLayout.addView(imageView);
      // The image is not made clickable, so a tap on it reaches this listener on the container.
      linearLayout.setOnClickListener(this);
   }

   public void start()
   {
      linearLayout.setVisibility(View.VISIBLE);
   }

   public void stop()
   {
      linearLayout.setVisibility(View.GONE);
   }

   @Override public void onClick(final View v)
   {
      // only a shown tutorial ends with a tap
      if(linearLayout.getVisibility() != View.VISIBLE)
	 return;
      // Hidden before the listener runs, so a further tap is already ignored by the visibility
      // check above.
      stop();
      if(onTutorialListener != null)
	 onTutorialListener.onFinish();
   }

   public void setOnTutorialListener(final OnTutorialListener onTutorialListener)
   {
      this.onTutorialListener = onTutorialListener;
   }
}
