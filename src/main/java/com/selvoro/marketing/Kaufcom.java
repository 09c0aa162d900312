/*
 * Plays a video ad full screen. onCreate builds the layout and posts the device parameters to an
 * ad server in the background; a reply holding a video URL and a target URL loads the video,
 * anything else ends the ad. A 7-second timer started in each onStart and cancelled in onPrepared
 * ends the ad if nothing becomes ready. Completion, playback error, invalid reply, a tap after
 * playback began and a back press after the lock all end it through nextActivity. nextActivity
 * cancels the timer and passes videoPlayed to VideoAd.checkout.
 */
package com.selvoro.marketing;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.selvoro.talking.maxthefirefighter.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.ByteArrayBuffer;

/**
 * Registers itself for the video's prepare, error and completion events and for touches on the
 * frame layout.
 */
public class Kaufcom extends Activity implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, View.OnTouchListener {

	private static final boolean TEST = false;

	private static final int VERSION = 1;
	/**
	 * Milliseconds the video may take to become ready before the timer calls nextActivity.
	 */
	private static final long TIMEOUT = 7 * 1000;
	/**
	 * Milliseconds after playback starts during which back presses are ignored.
	 */
	private static final long TIME_BACK_BUTTON_LOCKED = 2 * 1000;

	private String userAgent;

	/**
	 * Set only in onPrepared; it gates tap-through in onTouch and is reported to VideoAd.checkout.
	 */
	private boolean videoPlayed = false;
	private VideoView videoView;
	private ImageView imageViewLogo;
	private TextView textView;
	private LinearLayout linearLayoutLogo;
	private View view;

	/**
	 * Target URL from the server reply; it stays unset until setData parses a valid reply.
	 */
	private String target;

	/**
	 * Epoch milliseconds of playback start, or 0 while nothing has played since onStart;
	 * onBackPressed treats 0 as locked.
	 */
	private long videoStarted;

	private final Handler handler = new Handler();

	private Timer timer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.videoad);

		FrameLayout frameLayout = (FrameLayout) findViewById(R.id.FrameLayoutVideoAd);
		frameLayout.setOnTouchListener(this);

		// Logo einfügen
		setLogo(frameLayout);

		// Simple Text
		textView = (TextView) findViewById(R.id.TextViewVideoAd);

		// Video einfügen
		videoView = new VideoView(this);
		// The video fills the frame and is centred.
		videoView.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT, Gravity.CENTER));
		videoView.setOnPreparedListener(this);
		videoView.setOnErrorListener(this);
		videoView.setOnCompletionListener(this);

		frameLayout.addView(videoView, 0); // immer ganz unten einfügen

		// User Agent ermitteln
		userAgent = new WebView(this).getSettings().getUserAgentString();

		// Video-Daten laden
		new DownloadFileAsync().execute("version=" + VERSION + "&"
				+ UserInfos.UserParams(this).toString() + "&own_apps="
				+ UserInfos.getOwnAppsInstalled(this));

		// Nicht einschlafen
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Auf Musiklautstärke einstellen
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Warte Meldung
		textView.setVisibility(View.VISIBLE);
		// Reset so the back button stays locked until onPrepared records a new start time.
		videoStarted = 0;
		videoView.start();
		// The timeout restarts with each onStart, so returning to the activity gives the video
		// another 7 seconds.
		startTimeout();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Cancelling here keeps the timer from ending the ad while the activity is not visible.
		stopTimeout();
		videoView.stopPlayback();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// GC
		videoView = null;
	}

	// Orientation change abfangen
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Logo resizen je nach horizontal/vertikal
		setLogoWeight();
	}

	// Timeout starten
	private void startTimeout() {
		// The TimerTask runs on the Timer's own thread, so it posts to handler to call
		// nextActivity on the UI thread.
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// synchron zum GUI
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Fertig
						nextActivity();
					}
				});
			}
		}, TIMEOUT);
	}

	// Timeout anhalten
	private void stopTimeout() {
		// Nulling the field makes repeated calls harmless, since several callbacks reach this
		// method.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	// Nächste Activity starten
	private void nextActivity() {
		// Cancelling first keeps a pending timeout from calling checkout a second time.
		stopTimeout();
		VideoAd.checkout(this, videoPlayed);
	}

	private void setData(String data) {
		// The download can finish after the activity began closing; the reply is then ignored.
		if (!isFinishing()) {
			String[] dataArray;
			// Antwort: Video-URL und Ziel-URL, durch ',' getrennt
			if (data.contains(",") == true) {
				dataArray = data.split(",");
			} else {
				dataArray = new String[0];
			}

			if (dataArray.length == 2) {
				// Video in View füllen
				videoView.setVideoURI(Uri.parse(dataArray[0]));
				// Alles ok
				target = dataArray[1];
			} else {
				// Nächste Activity starten
				nextActivity();
			}
		}
	}

	/**
	 * Builds a horizontal bar holding the logo image and a spacer view; it stays hidden until
	 * onPrepared shows it.
	 */
	private void setLogo(FrameLayout frameLayout) {
		// LinearLayout
		linearLayoutLogo = new LinearLayout(this);
		linearLayoutLogo.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		linearLayoutLogo.setOrientation(LinearLayout.HORIZONTAL);
		linearLayoutLogo.setVisibility(View.GONE);

		// ImageView
		imageViewLogo = new ImageView(this);
		imageViewLogo.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		// Adjusting bounds keeps the image's aspect ratio, and FIT_START pins it to the start
		// edge.
		imageViewLogo.setAdjustViewBounds(true);
		imageViewLogo.setScaleType(ScaleType.FIT_START);
		imageViewLogo.setImageResource(R.drawable.adshandy_logo);

		// Logobreite je nach Ausrichtung setzen
		setLogoWeight();

		linearLayoutLogo.addView(imageViewLogo);

		// Spacer with weight 1 shares the row with the logo, whose weight setLogoWeight sets.
		view = new View(this);
		view.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		linearLayoutLogo.addView(view);

		frameLayout.addView(linearLayoutLogo);
	}

	// Logo breiter darstellen, wenn horizontal, schmaler bei vertikal
	private void setLogoWeight() {
		float weight;
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			weight = 3;
		} else {
			weight = 1.5F;

		}

		// Mutates the existing params; the cast relies on setLogo having given the image
		// LinearLayout.LayoutParams before calling this.
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageViewLogo
				.getLayoutParams();
		layoutParams.weight = weight;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Once the video is ready the timeout is no longer needed; from here only completion,
		// error, tap or back ends the ad.
		stopTimeout();

		// Logo ist da
		linearLayoutLogo.setVisibility(View.VISIBLE);

		// Text weg
		textView.setVisibility(View.GONE);

		// Video laeuft
		mp.start();
		videoPlayed = true;
		// Starts the back lock: playback started at 10000 ms lets back work only once the clock
		// passes 12000.
		videoStarted = System.currentTimeMillis();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Fertig
		nextActivity();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Nächste Activity starten
		nextActivity();
		// handled: no error dialog, and no completion call that would hand off a second time
		return true;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Link oeffnen
		if (videoPlayed == true && !target.equals("")) {

			// Only the down event opens the target, so one tap sends one intent instead of one per
			// move or up event.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(target));
				// Restricts the intent to browsable handlers, and clearing component and selector
				// leaves resolution to the URI alone.
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				intent.setComponent(null);
				intent.setSelector(null);
				startActivity(intent);
				nextActivity();
			}
		}
		// Returning false leaves the event unconsumed.
		return false;
	}

	/**
	 * Early back presses are swallowed, since super.onBackPressed is never called; later ones go
	 * to checkout instead of a plain finish.
	 */
	@Override
	public void onBackPressed() {
		// Zurück erst nach Ablauf der Sperre erlauben
		if (videoStarted > 0
				&& System.currentTimeMillis() > videoStarted
						+ TIME_BACK_BUTTON_LOCKED) {

			nextActivity();
		}
	}

	/**
	 * Posts the parameters and returns the reply body as text, or an empty string after any caught
	 * failure, which setData treats as invalid.
	 */
	private final class DownloadFileAsync extends
			AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... data) {

			try {

				HttpParams httpParameters = new BasicHttpParams();
				// Connection timeout 3 s and read timeout 5 s.
				HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
				HttpConnectionParams.setSoTimeout(httpParameters, 5000);
				DefaultHttpClient defaultHttpClient = new DefaultHttpClient(
						httpParameters);

				defaultHttpClient.getParams().setParameter(
						CoreProtocolPNames.USER_AGENT, userAgent);

				HttpPost httpPost = new HttpPost(
						"http://videopread.ads.example/android/ad/pread/video_pread.pl");
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
						2);

				// Parameter aus dem Query-String übernehmen
				String[] params = data[0].split("&");
				String[] keyValue;
				for (int i = 0; i < params.length; i++) {
					// The -1 limit keeps empty values: "a=" gives ["a",""] and is sent with an
					// empty value, while "a" or "a=b=c" is dropped.
					keyValue = params[i].split("=", -1);
					if (keyValue.length == 2) {
						nameValuePairs.add(new BasicNameValuePair(keyValue[0],
								keyValue[1]));
					}
				}

				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
						"UTF-8"));
				HttpResponse httpResponse = defaultHttpClient.execute(httpPost);
				InputStream inputStream = httpResponse.getEntity().getContent();

				BufferedInputStream bufferedInputStream = new BufferedInputStream(
						inputStream);

				// Initial capacity 20 bytes; the buffer grows as bytes are appended one at a time.
				ByteArrayBuffer byteArrayBuffer = new ByteArrayBuffer(20);

				int current = 0;
				try {
					while ((current = bufferedInputStream.read()) != -1) {
						byteArrayBuffer.append((byte) current);
					}
				} finally {
					// Running in finally releases the streams and shuts down the client even when
					// reading fails.
					bufferedInputStream.close();
					inputStream.close();
					defaultHttpClient.getConnectionManager().shutdown();
				}

				// Decodes the bytes with the platform default charset.
				return new String(byteArrayBuffer.toByteArray());

			} catch (UnsupportedEncodingException e) {
			} catch (ClientProtocolException e) {
			} catch (IllegalStateException e) {
			} catch (IOException e) {
			}

			return "";
		}

		@Override
		protected void onPostExecute(String data) {
			// Runs on the UI thread, so setData may touch the views.
			setData(data);
		}
	}
}
