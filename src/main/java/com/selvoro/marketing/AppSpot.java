/*
 * Shows an ImageView promoting another app after a delay, but only while that app's package is not
 * installed, and opens a redirect URL for it when the view is tapped. The constructor registers
 * this object as the view's click listener and captures the user parameter string once. start
 * schedules a one-shot Timer whose task posts the visibility change through a Handler. stop
 * cancels that timer and hides the view.
 */
package com.selvoro.marketing;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Apps-Spot-Visualisierung bzw. Setzen und starten des Timers
 */
public class AppSpot implements View.OnClickListener {

	/**
	 * Delay in milliseconds; it is public and not final, so any caller can reassign it for
	 * everyone.
	 */
	public static long DELAY_DEFAULT = 2000;

	/**
	 * Bound to the thread that constructs this object, so the Timer thread's callback changes the
	 * view on that thread and not on its own.
	 */
	private Handler handler = new Handler();

	private ImageView imageView;
	private String appPackage;
	private Timer timer;
	private String paramUrl;

	public AppSpot(ImageView imageView, String appPackage) {
		this.imageView = imageView;
		this.appPackage = appPackage;

		// Computed once here, so later changes to the user parameters do not reach the click URL.
		paramUrl = UserInfos.UserParams(imageView.getContext()).toString();

		// Listener setzen
		imageView.setOnClickListener(this);
	}

	/**
	 * Compares package names case-insensitively over the full installed list, returning true at
	 * the first match and false if none or the list is empty.
	 */
	public boolean checkAppInstalled() {
		// Liste der installierten Apps loopen und checken, ob unsere drin ist
		PackageManager packageManager = imageView.getContext()
				.getPackageManager();

		for (ApplicationInfo ai : packageManager
				.getInstalledApplications(PackageManager.GET_META_DATA)) {
			if (ai.packageName.equalsIgnoreCase(appPackage)) {
				return true;
			}
		}

		// nicht installiert
		return false;
	}

	public void start(long delay) {

		// nur wenn nicht installiert
		if (!checkAppInstalled()) {

			// Nothing is scheduled when the app is already installed, so the view keeps whatever
			// visibility it had.
			timer = new Timer();
			timer.schedule(new TimerTask() {

				@Override
				public void run() {
					// synchron zum GUI
					handler.post(new Runnable() {

						@Override
						public void run() {
							imageView.setVisibility(View.VISIBLE);
						}
					});
				}
			}, delay);
		}
	}

	/**
	 * Hides the view even if no timer was ever started; cancel discards the pending task if it has
	 * not fired yet.
	 */
	public void stop() {

		if (timer != null) {
			timer.cancel();
		}

		imageView.setVisibility(View.GONE);
	}

	/**
	 * The URL carries the URL-encoded package, the stored user parameters and the current time in
	 * milliseconds as a bare last segment, so each tap's URL differs.
	 */
	@Override
	public void onClick(View v) {
		// Redirect-Link für die beworbene App öffnen
		Intent intent = new Intent(
				Intent.ACTION_VIEW,
				Uri.parse("http://appspot.ads.example/android/ad/inappiconredirect.pl?app_redirect="
						+ URLEncoder.encode(appPackage)
						+ "&"
						+ paramUrl
						+ "&" + System.currentTimeMillis()));

		v.getContext().startActivity(intent);
	}
}
