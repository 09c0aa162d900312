/*
 * Wraps an AdMob banner that stays hidden until a load succeeds. start clears the state and
 * requests an ad. The AdListener callbacks lead into setLayout, which shows or hides the banner
 * and reports the result to the listener set by Ad.
 */
package com.selvoro.marketing;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class AdMob implements AdListener {

	private AdView adView;
	private boolean adAvailable = false;
	private boolean runLoad = false;
	private Ad.OnAdListener onAdListener;

	AdMob(Activity activity, LinearLayout linearLayout) {
		adView = new AdView(activity, AdSize.BANNER,
				"YOUR_ADMOB_PUBLISHER_ID");
		adView.setAdListener(this);
		adView.setVisibility(View.GONE);
		linearLayout.addView(adView);
	}

	/**
	 * Calling stop first hides any shown banner and halts a pending load before runLoad is set for
	 * the new request.
	 */
	void start() {
		// load an banner ad
		stop();
		adAvailable = false;
		runLoad = true;
		adView.loadAd(new AdRequest());
	}

	void stop() {
		runLoad = false;
		adView.setVisibility(View.GONE);
		adView.stopLoading();
	}

	void destroy() {
		if (adView != null) {
			adView.destroy();
		}
	}

	private void setLayout(boolean adAvailable) {
		// runLoad lets only the first result after start through; results after stop, or a second
		// result for the same load, change nothing and are not reported.
		if (runLoad) { // just for the first call to set layout
			runLoad = false;
			this.adAvailable = adAvailable;
			if (adAvailable) {
				adView.setVisibility(View.VISIBLE);
			} else {
				adView.setVisibility(View.GONE);
			}
			if (onAdListener != null) {
				onAdListener.isAdAvailable(this.adAvailable);
			}
		}
	}

	boolean isAdAvailable() {
		return adAvailable;
	}

	/**
	 * Success makes the banner visible and reports true, which lets Ad schedule further attempts.
	 */
	public void onReceiveAd(com.google.ads.Ad ad) { // when it has a real addvertisement to show
		setLayout(true);
	}

	public void onFailedToReceiveAd(com.google.ads.Ad ad, AdRequest.ErrorCode errorcode) {
		setLayout(false);
	}

	public void onPresentScreen(com.google.ads.Ad ad) { // when the user makes a choose
	}

	public void onDismissScreen(com.google.ads.Ad ad) { // when the user leaves the ads
											// destination screen
	}

	public void onLeaveApplication(com.google.ads.Ad ad) { // when the user leaves the app
	}

	void setOnAdMobListener(Ad.OnAdListener listen) {
		onAdListener = listen;
	}
}
