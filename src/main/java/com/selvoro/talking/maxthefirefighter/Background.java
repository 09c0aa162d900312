/*
 * Decodes a drawable at its stored pixel size, without density scaling, into a 16-bit RGB_565
 * bitmap, which has no alpha and half the memory of ARGB_8888, and shows it in the ImageView.
 */
package com.selvoro.talking.maxthefirefighter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

public class Background {
	
	public static void setResource(ImageView imageView, int resID) {
		
		BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
		
		bitmapFactoryOptions.inScaled = false;
		bitmapFactoryOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		
		imageView.setImageBitmap(BitmapFactory.decodeResource(imageView.getContext().getResources(), resID, bitmapFactoryOptions));
	}
	
}
