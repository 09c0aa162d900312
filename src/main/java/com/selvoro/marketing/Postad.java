/*
 * Shows a full-screen image ad fetched from a server and closes on a tap, opening a redirect URL
 * unless the tapped view is the No area. onCreate starts a background POST of the user parameters
 * plus the installed packages sharing the app's package prefix. The task stores the decoded bitmap
 * and an ID cut from the final request URL; finishDownload then shows the image and enables the
 * taps, or finishes at once. The result is RESULT_OK when an image was decoded and RESULT_CANCELED
 * otherwise.
 */
package com.selvoro.marketing;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.selvoro.talking.maxthefirefighter.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

public class Postad extends Activity {

	private static final String URL_IMAGE = "http://title.ads.example/android/ad/postad/postad.pl";
	private static final String URL_REDIRECT = "http://title.ads.example/android/ad/postad/redirect.pl";

	public static final int ACTIVITY_POSTAD = 1;

	private ImageView imageView;

	private Bitmap bitmap;

	/**
	 * Set true only in finishDownload after a bitmap is shown; until then taps on all three views
	 * do nothing.
	 */
	private boolean imageAvailable = false;

	private String userAgent = "";

	/**
	 * Empty until the download records the last path segment of the final URL; it is URL-encoded
	 * into the redirect link on a tap.
	 */
	private String redirectId = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.postad);

		// The three tap areas get the same listener.
		ArrayList<View> view = new ArrayList<View>();
		view.add(findViewById(R.id.ViewPostadIdle));
		view.add(findViewById(R.id.ViewPostadYes));
		view.add(findViewById(R.id.ViewPostadNo));
		imageView = (ImageView) findViewById(R.id.ImageViewPostad);

		// User Agent ermitteln
		userAgent = new WebView(this).getSettings().getUserAgentString();

		// Bild laden
		new DownloadFileAsync().execute(URL_IMAGE,
				UserInfos.UserParams(this).toString());

		// Klick öffnet den Link (außer bei Nein) und schließt die Activity
		for (View v : view) {
			// Any tap after the image loaded finishes the activity; only taps outside the No view
			// first open the redirect with the ID and freshly computed user parameters.
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (imageAvailable == true) {
						// Kein Link bei Nein
						if (v.getId() != R.id.ViewPostadNo) {
							// Link öffnen
							Intent intent = new Intent(
									Intent.ACTION_VIEW,
									Uri.parse(URL_REDIRECT
											+ "?redirect_id="
											+ URLEncoder.encode(redirectId)
											+ "&"
											+ UserInfos.UserParams(v
													.getContext())));
							startActivity(intent);
						}
						finish();
					}
				}
			});
		}
	}

	@Override
	public void onBackPressed() {
		// RESULT_CANCELED bei Zurück, wenn kein Bitmap geladen wurde
		if (bitmap != null) {
			setResult(RESULT_OK);
		} else {
			setResult(RESULT_CANCELED);
		}
		// Back is always allowed; the result reflects whether a bitmap was decoded, even before
		// finishDownload has run.
		super.onBackPressed();
	}

	/**
	 * Runs on the UI thread after the download task; with no bitmap the activity closes at once,
	 * so no empty ad is shown.
	 */
	private void finishDownload() {
		if (bitmap != null) {
			// Bild verfuegbar setzen und darstellen
			imageView.setImageBitmap(bitmap);
			imageAvailable = true;

			setResult(RESULT_OK);

		} else {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	/**
	 * Example: two matching packages give "p1|p2|" with a trailing separator; none gives an empty
	 * string.
	 */
	private String getAppsInstalled() {

		StringBuilder ownAppsInstalled = new StringBuilder();
		// Installierte eigene Apps sammeln
		PackageManager packageManager = getPackageManager();

		for (ApplicationInfo ai : packageManager
				.getInstalledApplications(PackageManager.GET_META_DATA)) {
			// Prefix match keeps only packages under the app's own namespace.
			if (ai.packageName.startsWith("com.selvoro.")) {
				ownAppsInstalled.append(ai.packageName + "|");
			}
		}

		return ownAppsInstalled.toString();
	}

	private class DownloadFileAsync extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {

			try {

				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
				HttpConnectionParams.setSoTimeout(httpParameters, 5000);
				DefaultHttpClient defaultHttpClient = new DefaultHttpClient(
						httpParameters);

				defaultHttpClient.getParams().setParameter(
						CoreProtocolPNames.USER_AGENT, userAgent);

				// params[0] is the target URL, params[1] a query-style parameter string.
				HttpPost httpPost = new HttpPost(params[0]);
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
						2);

				// Parameter aus dem Query-String übernehmen
				String[] keyValue;
				for (String param : params[1].split("&")) {
					// The -1 limit keeps empty values: "k=" becomes key k with value "", while "k"
					// or "k=v=w" is skipped.
					keyValue = param.split("=", -1);
					if (keyValue.length == 2) {
						nameValuePairs.add(new BasicNameValuePair(keyValue[0],
								keyValue[1]));
					}
				}

				// Apps checken
				nameValuePairs.add(new BasicNameValuePair("own_apps",
						getAppsInstalled()));

				// Form-encodes every pair as UTF-8, including the own_apps list added just above.
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
						"UTF-8"));

				// After execute the context holds the request actually sent, which after redirects
				// the client followed is the last one, and its target host.
				HttpContext httpContext = new BasicHttpContext();
				HttpResponse httpResponse = defaultHttpClient.execute(httpPost,
						httpContext);

				// Redirected ID merken
				String currentUrl = null;
				HttpUriRequest httpUriRequest = (HttpUriRequest) httpContext
						.getAttribute(ExecutionContext.HTTP_REQUEST);
				HttpHost httpHost = (HttpHost) httpContext
						.getAttribute(ExecutionContext.HTTP_TARGET_HOST);

				// A relative request URI such as "/ad/xyz" is prefixed with the host's scheme and
				// authority from toURI.
				if (httpUriRequest.getURI().isAbsolute()) {
					currentUrl = httpUriRequest.getURI().toString();
				} else {
					currentUrl = httpHost.toURI()
							+ httpUriRequest.getURI().toString();
				}

				if (currentUrl != null && !currentUrl.equals("")) {
					// The ID is the text after the last slash: "/ad/xyz" gives "xyz", and a URL
					// ending in "/" gives "".
					redirectId = currentUrl;
					if (redirectId.contains("/")) {
						redirectId = redirectId.substring(redirectId
								.lastIndexOf("/") + 1);
					}
				}

				// Bild laden
				InputStream inputStream = httpResponse.getEntity().getContent();
				// decodeStream returns null for data that is not an image, which finishDownload
				// treats like a failed download.
				bitmap = BitmapFactory.decodeStream(inputStream);
				inputStream.close();

			} catch (UnsupportedEncodingException e) {
			} catch (ClientProtocolException e) {
			} catch (IllegalStateException e) {
			} catch (IOException e) {
			}

			// The return value is unused; results reach the UI thread through bitmap and
			// redirectId.
			return null;
		}

		@Override
		protected void onPostExecute(String data) {
			// Runs on the UI thread once doInBackground returns, whether or not it succeeded.
			finishDownload();
		}
	}
}
