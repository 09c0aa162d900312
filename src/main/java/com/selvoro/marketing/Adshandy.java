/*
 * Loads an ad page into a hidden WebView in the given layout and shows it only when the page turns
 * out to hold an ad. start builds the request from the app name and user parameters, and
 * WebViewClient callbacks decide availability. setLayout reports it once per load to the listener
 * set by Ad, which falls back to AdMob on false. Links to the ad host stay in the view; any other
 * link opens another app.
 */
package com.selvoro.marketing;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.selvoro.talking.maxthefirefighter.R;

public class Adshandy {

	private WebView webView;
	private String paramUrl;
	private String appNameUrl;
	private Context context;
	private boolean runLoad;
	private boolean adAvailable = false;
	private Ad.OnAdListener onAdListener;

	Adshandy(LinearLayout linearLayout) {
		context = linearLayout.getContext();

		// content parameter
		paramUrl = UserInfos.UserParams(context).toString();
		// Lowercases the app name and strips all but a to z and 0 to 9, so "My App 2" becomes
		// "myapp2", used as the first host label.
		appNameUrl = context.getString(R.string.app_name).toLowerCase()
				.replaceAll("[^a-z0-9]", "");

		// web view for adshandy
		webView = new WebView(context);
		webView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		webView.setWebViewClient(new LinkWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setBackgroundColor(Color.TRANSPARENT);

		// use a software layer for API >= 11
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// The call sits in a nested class that runs only after the version check, so older
			// devices never reach setLayerType.
			ApiLevel11AndHigher.setWebView(webView);
		}

		webView.setVisibility(View.GONE);
		linearLayout.addView(webView);
	}

	// set software layer type for API >= 11
	private static final class ApiLevel11AndHigher {
		static void setWebView(WebView webView) {
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}

	void start() {
		// load an online advertisement
		stop();
		adAvailable = false;
		runLoad = true;
		// The appended current time makes every request URL different, so an earlier cached page
		// is not reused.
		webView.loadUrl("http://" + appNameUrl
				+ ".android.adserver.example/android/ad/talking/ad_top.pl?"
				+ paramUrl + "&" + System.currentTimeMillis());
	}

	void stop() {
		runLoad = false;
		webView.setVisibility(View.GONE);
		webView.stopLoading();
	}

	void destroy(boolean cacheDelete) {
		if (cacheDelete) {
			// With true, the disk cache is cleared as well; with false nothing is cleared before
			// the view is destroyed.
			webView.clearCache(cacheDelete);
		}
		webView.destroy();
	}

	private void setLayout(boolean adAvailable) {
		// show WebView only if an ad is available
		if (runLoad) { // just for the first call to set layout
			runLoad = false;
			this.adAvailable = adAvailable;
			if (adAvailable) {
				webView.setVisibility(View.VISIBLE);
			} else {
				webView.setVisibility(View.GONE);
			}
			if (onAdListener != null) {
				onAdListener.isAdAvailable(this.adAvailable);
			}
		}
	}

	boolean isAdAvailable() {
		return adAvailable;
	}

	private class LinkWebViewClient extends WebViewClient {
		/**
		 * Returning true means the WebView never follows a link on its own; links to the ad host
		 * are loaded back into it explicitly.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// external links open in another app, own links in this web view
			if (!url.startsWith("http://" + appNameUrl + ".")) {
				context.startActivity(new Intent(
						"android.intent.action.VIEW", Uri.parse(url)));
			} else {
				view.loadUrl(url);
			}
			return true;
		}

		public void onPageFinished(WebView view, String url) {
			// A finished page whose URL contains noad.html means there is no ad; any other
			// finished page counts as an ad.
			if (url.contains("noad.html")) { // on any failure
				setLayout(false);
			} else { // else it found an ad to show in Webview
				setLayout(true);
			}
		}

		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			setLayout(false);
		}
	}

	void setOnAdshandyListener(Ad.OnAdListener listen) {
		onAdListener = listen;
	}
}
