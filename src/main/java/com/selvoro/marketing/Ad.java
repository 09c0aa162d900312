/*
 * Fills one layout with an ad, trying the web-view provider first and falling back to an AdMob
 * banner when it reports no ad. The runLoad flag is cleared by either provider's result and keeps
 * a new attempt from starting while one is in progress.
 */
package com.selvoro.marketing;

import android.app.Activity;
import android.os.Handler;
import android.widget.LinearLayout;

import java.util.Timer;
import java.util.TimerTask;

public class Ad {

	public static final long DELAY_NONE = 0;
	public static final long DELAY_DEFAULT = 500; // 0.5 sec

	private Adshandy adshandy;
	private AdMob adMob;
	private Handler handler = new Handler();
	private Timer timer;
	private boolean runLoad = false;

	interface OnAdListener {
		void isAdAvailable(boolean available);
	}

	public Ad(Activity activity, LinearLayout linearLayout) {
		// create ad handy based on a web view
		adshandy = new Adshandy(linearLayout);
		adshandy.setOnAdshandyListener(new OnAdListener() {
			public void isAdAvailable(boolean available) {
				if (available) {
					runLoad = false;
				} else { // no ad available, start google ad instead
					// runLoad stays set until AdMob reports, so timer ticks do not restart
					// Adshandy in the meantime.
					adMob.start();
				}
			}
		});

		// create google ad and start it afterwards if needed
		adMob = new AdMob(activity, linearLayout);
		adMob.setOnAdMobListener(new OnAdListener() {
			public void isAdAvailable(boolean available) {
				runLoad = false;
			}
		});
	}

	public void start(long waitingMilliSeconds) {
		// reset the loading state
		runLoad = false;

		// timer for loading the ads
		timer = new Timer();
		// The first attempt fires after the given delay and later ones every 30000 ms; a tick does
		// nothing while runLoad is still set.
		timer.schedule(new TimerTask() {
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						// only if nothing loads in progress, start a new
						// process
						if (!runLoad) {
							runLoad = true;
							adshandy.start();
						}
					}
				});
			}
		}, waitingMilliSeconds, 30000);
	}

	/**
	 * Cancels the schedule and any running load; start must be called again to resume.
	 */
	public void stop() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		adshandy.stop();
		adMob.stop();
	}

	public void destroy(boolean cacheDelete) {
		adshandy.destroy(cacheDelete);
		adMob.destroy();
	}
}
