/*
 * Makes the given image view open VideoList when clicked; the view becomes visible only once start
 * is called, and until then its layout decides.
 */
package com.selvoro.marketing;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

/**
 * Video list icon on the home screen; a click opens VideoList.
 */
public class VideoSpot implements View.OnClickListener {

	private ImageView imageView;

	public VideoSpot(ImageView imageView) {
		this.imageView = imageView;
		imageView.setOnClickListener(this);
	}

	public void start() {
		imageView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		v.getContext().startActivity(new Intent(v.getContext(), VideoList.class));
	}
}
