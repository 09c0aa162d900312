/*
 * Drives the ad and rating screens end to end under Robolectric against AdServer. AdServer logs
 * each request and can be given a fixed answer for each path. The helpers start activities through
 * setup(), read the intent each activity starts next, and wait by running main-thread tasks until
 * a condition holds or 30 seconds pass. The ad flows chain together: MainActivity's spots lead to
 * VideoList or VideoAd, and VideoAd starts a provider such as Kaufcom before the target activity.
 * The target's class name and its Animation extra must survive the whole chain. VideoAd's static
 * cache is emptied before each test so that one test's provider list cannot skip the server in the
 * next.
 */
package com.selvoro.marketing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.VideoView;

import adserver.AdServer;

import com.selvoro.talking.maxthefirefighter.AppTestBase;
import com.selvoro.talking.maxthefirefighter.MainActivity;
import com.selvoro.talking.maxthefirefighter.R;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

public class AdsTest extends AppTestBase {

	/**
	 * The activity each ad chain should end on; it travels as a class-name extra, not as a class.
	 */
	private static final String TARGET = MainActivity.class.getName();
	private static final String LIST = "http://videolist.android.adserver.example/android/ad/videolist/";
	private static final String VIDEO = "http://videolist.android.adserver.example/video.mp4";
	private static final String TALKING = "http://talkingmaxthefirefighter.android.adserver.example/";

	/** WebView.postUrl is not shadowed by Robolectric: this records it. */
	@Implements(WebView.class)
	public static class PostShadowWebView extends ShadowWebView {
		static String posted;

		@Implementation
		protected void postUrl(String url, byte[] data) {
			posted = url + "?" + new String(data);
		}
	}

	@Before
	public void resetVideoAd() {
		// A zero last-connected time makes the next VideoAd treat its provider list as stale and
		// ask the server again.
		ReflectionHelpers.setStaticField(VideoAd.class, "timeLastConnected", 0L);
		ReflectionHelpers.<ArrayList<String>>getStaticField(VideoAd.class, "providerPool").clear();
	}

	private static boolean await(BooleanSupplier condition) {
		return within(30_000, condition);
	}

	/** The latest request to path, waited for. */
	private static String request(String path) {
		// A one-element array, because the lambda can only capture effectively final locals; the
		// loop overwrites it, so the last matching request wins.
		String[] found = new String[1];
		await(() -> {
			for (String r : AdServer.requests) if (r.startsWith(path)) found[0] = r;
			return found[0] != null;
		});
		// On failure the message lists every logged request, which shows what was sent instead.
		assertNotNull(path + " not in " + AdServer.requests, found[0]);
		return found[0];
	}

	private static <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup() takes the activity through create, start and resume before returning, so its
		// onResume work has begun.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static Intent next(Activity activity) {
		// Each call consumes one started intent, the most recent first, so two calls return two
		// different starts.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertNotNull(intent);
		return intent;
	}

	private static Intent videoAdIntent() {
		// assertTarget expects this 7 back on the final intent, which proves each screen passes
		// the extras along.
		return new Intent(RuntimeEnvironment.getApplication(), VideoAd.class)
				.putExtra(VideoAd.EXTRA_ACTIVITY_TARGET, TARGET).putExtra("Animation", 7);
	}

	/** VideoAd as Navigation starts it, finished. */
	private static Activity videoAd() {
		return finished(start(VideoAd.class, videoAdIntent()));
	}

	private static Activity finished(Activity activity) {
		// VideoAd may finish at once or only after the server answers, so this waits rather than
		// checking a single time.
		assertTrue(await(activity::isFinishing));
		return activity;
	}

	private static void assertTarget(Intent intent) {
		assertEquals(TARGET, intent.getComponent().getClassName());
		assertEquals(7, intent.getIntExtra("Animation", -1));
	}

	@Test
	public void appSpotShowsAfterTwoSecondsAndOpensRedirect() {
		MainActivity main = start(MainActivity.class, null);
		View spot = main.findViewById(R.id.ImageViewMainAppSpot);
		assertEquals(View.GONE, spot.getVisibility());
		// 2200 ms of real time is a little past the two seconds after which the spot shows, and
		// the timers' posted work runs during it.
		pass(2200);
		assertEquals(View.VISIBLE, spot.getVisibility());
		spot.performClick();
		Intent view = next(main);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertTrue(view.getDataString(), view.getDataString().startsWith("http://appspot.ads.example/android/ad/"
				+ "inappiconredirect.pl?app_redirect=com.selvoro.talking.maxtheworker&app_name="));
	}

	@Test
	@Config(shadows = PostShadowWebView.class)
	public void videoSpotOpensVideoListWhoseVideoLinkPassesVideoAd() {
		MainActivity main = start(MainActivity.class, null);
		View spot = main.findViewById(R.id.ImageViewMainVideoList);
		assertEquals(View.VISIBLE, spot.getVisibility());
		spot.performClick();
		VideoList list = start(VideoList.class, next(main));
		assertTrue(PostShadowWebView.posted, PostShadowWebView.posted.startsWith(LIST + "default.pl?version=1&app_name="));

		WebView webView = list.findViewById(R.id.WebViewVideoList);
		// The link carries the target, the video address and the video id, separated by commas.
		// VideoList must report the id to the server and then start VideoAd with VideoListVideo as
		// the target and Kaufcom blacklisted.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://target.example/app," + VIDEO + ",42");
		assertTrue(request("/android/ad/videolist/clicked.pl").contains("video_id=42"));
		Intent intent = next(list);
		assertEquals(VideoAd.class.getName(), intent.getComponent().getClassName());
		assertEquals(VideoListVideo.class.getName(), intent.getStringExtra(VideoAd.EXTRA_ACTIVITY_TARGET));
		assertEquals(Kaufcom.class.getName(), intent.getStringExtra(VideoAd.EXTRA_BLACKLIST));

		// the server offers Kaufcom, which is blacklisted here
		Intent video = next(finished(start(VideoAd.class, intent)));
		// The server names only the blacklisted Kaufcom, so VideoAd goes straight on to
		// VideoListVideo with the video and the target.
		assertEquals(VideoListVideo.class.getName(), video.getComponent().getClassName());
		assertEquals(VIDEO, video.getStringExtra(VideoListVideo.EXTRA_VIDEO));
		assertEquals("http://target.example/app", video.getStringExtra(VideoListVideo.EXTRA_TARGET));
	}

	@Test
	public void videoAdStartsServerProviderAndKeepsListForAnHour() {
		Activity videoAd = videoAd();
		// The first start asks the server, and its default answer names Kaufcom.
		assertTrue(request(AdServer.VIDEOAD).contains("version=1&app_name="));
		assertEquals(Kaufcom.class.getName(), next(videoAd).getComponent().getClassName());

		// Clearing the log lets the second start prove that no request is made while the cached
		// list is still fresh.
		AdServer.requests.clear();
		Activity again = start(VideoAd.class, videoAdIntent());
		// No wait is needed: with a cached provider list, VideoAd finishes inside setup().
		assertTrue(again.isFinishing()); // at once
		assertEquals(Kaufcom.class.getName(), next(again).getComponent().getClassName());
		assertTrue(AdServer.requests.isEmpty());
	}

	@Test
	public void videoAdWithoutProvidersGoesToTarget() {
		// An empty answer gives no providers, so VideoAd falls back to the target.
		AdServer.answers.put(AdServer.VIDEOAD, "");
		assertTarget(next(videoAd()));
	}

	@Test
	public void videoAdOnGprsGoesToTargetWithoutServer() {
		// Sets both the active network and the telephony network type before setup(), because
		// VideoAd reads them while it is created and must see GPRS in order to skip the ad.
		network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_GPRS, "mobile");
		ActivityController<VideoAd> controller = Robolectric.buildActivity(VideoAd.class, videoAdIntent());
		shadowOf(controller.get().getSystemService(TelephonyManager.class)).setNetworkType(TelephonyManager.NETWORK_TYPE_GPRS);
		VideoAd videoAd = controller.setup().get();
		assertTrue(videoAd.isFinishing());
		assertTarget(next(videoAd));
		// Gives any late request time to reach the log before the log is checked for emptiness.
		pass(300);
		assertTrue(AdServer.requests.isEmpty());
	}

	/** Kaufcom as VideoAd starts it, with its video from the server set. */
	private Kaufcom kaufcom() {
		// The default server answer names Kaufcom, so the intent VideoAd starts next opens it.
		Intent intent = next(videoAd());
		Kaufcom kaufcom = start(Kaufcom.class, intent);
		assertTrue(request(AdServer.KAUFCOM).contains("version=1&app_name="));
		ShadowVideoView video = shadowOf(videoView(kaufcom));
		// The video address is set only after the server's answer arrives, hence the wait.
		assertTrue(await(() -> video.getVideoURIString() != null));
		assertEquals("http://videopread.ads.example/video.mp4", video.getVideoURIString());
		return kaufcom;
	}

	private static VideoView videoView(Kaufcom kaufcom) {
		// The VideoView is reached as the frame's first child, not by id.
		return (VideoView) ((FrameLayout) kaufcom.findViewById(R.id.FrameLayoutVideoAd)).getChildAt(0);
	}

	@Test
	public void kaufcomPlaysAndATapOpensTargetThenGoesOn() throws Exception {
		Kaufcom kaufcom = kaufcom();
		// Back is ignored both before and after the video is prepared.
		kaufcom.onBackPressed();
		assertFalse(kaufcom.isFinishing());

		// A prepared MediaPlayer, with its duration supplied by the media info provider
		// AppTestBase installs, is handed to the prepared listener just as the VideoView would
		// hand it.
		MediaPlayer mediaPlayer = new MediaPlayer();
		mediaPlayer.setDataSource("http://videopread.ads.example/video.mp4");
		mediaPlayer.prepare();
		shadowOf(videoView(kaufcom)).getOnPreparedListener().onPrepared(mediaPlayer);
		kaufcom.onBackPressed();
		assertFalse(kaufcom.isFinishing());

		View frame = kaufcom.findViewById(R.id.FrameLayoutVideoAd);
		// A single ACTION_DOWN counts as a tap. Kaufcom then starts the ACTION_VIEW intent first
		// and the target last, and finishes.
		frame.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertTarget(next(kaufcom)); // the most recent first
		Intent view = next(kaufcom);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://videopread.ads.example/target", view.getDataString());
		assertTrue(kaufcom.isFinishing());
	}

	@Test
	public void kaufcomWithoutPlaybackGoesOnAfterSevenSeconds() {
		Kaufcom kaufcom = kaufcom();
		// With no playback the screen moves on after seven seconds; 7200 ms leaves a margin.
		pass(7200);
		assertTrue(kaufcom.isFinishing());
		assertTarget(next(kaufcom));
	}

	@Test
	public void kaufcomKeepsRunningWhenTheDeviceTurns() throws Exception {
		ActivityController<Kaufcom> controller = Robolectric.buildActivity(Kaufcom.class, next(videoAd())).setup();
		Kaufcom kaufcom = controller.get();
		// The layout params object is held by reference, so reading its weight after the change
		// shows the same view's update.
		LinearLayout.LayoutParams logo = (LinearLayout.LayoutParams) ((View) field(kaufcom, "imageViewLogo")).getLayoutParams();
		assertEquals(1.5f, logo.weight, 0);
		Configuration landscape = new Configuration(kaufcom.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// assertSame proves the activity is kept rather than rebuilt, and the wait afterwards
		// proves the pending server answer still reaches it.
		controller.configurationChange(landscape); // before the server's answer is handed to it
		assertSame(kaufcom, controller.get());
		assertEquals(3f, logo.weight, 0);
		ShadowVideoView video = shadowOf(videoView(kaufcom));
		assertTrue(await(() -> video.getVideoURIString() != null));
	}

	/** The next URL given to the WebView after previous. */
	private static String loaded(WebView webView, String previous) {
		ShadowWebView shadow = shadowOf(webView);
		// Only a URL different from previous counts, so a second call needs the banner to load a
		// new address.
		assertTrue(await(() -> shadow.getLastLoadedUrl() != null && !shadow.getLastLoadedUrl().equals(previous)));
		return shadow.getLastLoadedUrl();
	}

	@Test
	public void bannerShowsAdshandyOrAsksAdMob() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		LinearLayout layout = controller.get().findViewById(R.id.LinearLayoutMainAd);
		WebView webView = (WebView) layout.getChildAt(0);
		View adView = layout.getChildAt(1);
		assertEquals(View.GONE, webView.getVisibility());
		String url = loaded(webView, null);
		assertTrue(url, url.startsWith(TALKING + "android/ad/talking/ad_top.pl?"));

		// AdMob.start resets its banner before it asks, and the stand-in answers no fill
		adView.setVisibility(View.VISIBLE);
		// Reporting the no-ad page as finished hides the WebView and, with no fill from the other
		// banner, leaves both banners hidden.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, TALKING + "noad.html");
		assertEquals(View.GONE, webView.getVisibility());
		assertEquals(View.GONE, adView.getVisibility());

		// Cycling through stop and start makes the banner request its page again, and this time it
		// is shown.
		controller.pause().stop().start().resume();
		shadowOf(webView).getWebViewClient().onPageFinished(webView, loaded(webView, url));
		assertEquals(View.VISIBLE, webView.getVisibility());
		assertEquals(View.GONE, adView.getVisibility());
	}

	/** Pread or Postad with its image shown; returns the ad's id from the redirect. */
	private static String imageShown(Activity activity, int imageView, String path) {
		assertTrue(await(() -> ((ImageView) activity.findViewById(imageView)).getDrawable() != null));
		// RESULT_OK is already set once the image shows.
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		request(path);
		// Keeps only the digits between the last slash and the first space of the image request;
		// the redirect must carry that number as redirect_id.
		return request(AdServer.IMAGE).replaceAll(".*/(\\d+) .*", "$1");
	}

	@Test
	public void preadShowsImageYesOpensRedirectNoCloses() {
		Pread pread = start(Pread.class, null);
		String id = imageShown(pread, R.id.ImageViewPread, AdServer.PREAD);
		pread.findViewById(R.id.ViewPreadYes).performClick();
		assertTrue(next(pread).getDataString().startsWith(
				"http://title.ads.example/android/ad/pread/redirect.pl?redirect_id=" + id + "&app_name="));
		assertTrue(pread.isFinishing());

		Pread no = start(Pread.class, null);
		imageShown(no, R.id.ImageViewPread, AdServer.PREAD);
		no.findViewById(R.id.ViewPreadNo).performClick();
		assertTrue(no.isFinishing());
		assertNull(shadowOf(no).getNextStartedActivity());
		assertEquals(Activity.RESULT_OK, shadowOf(no).getResultCode());

		Postad postad = start(Postad.class, null);
		String postadId = imageShown(postad, R.id.ImageViewPostad, AdServer.POSTAD);
		postad.findViewById(R.id.ViewPostadIdle).performClick();
		assertTrue(next(postad).getDataString().startsWith(
				"http://title.ads.example/android/ad/postad/redirect.pl?redirect_id=" + postadId + "&"));
	}

	@Test
	public void preadWithoutImageClosesCanceled() {
		// An empty answer gives no image, so Pread finishes with RESULT_CANCELED.
		AdServer.answers.put(AdServer.PREAD, "");
		ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: no image from no data
		Pread pread = start(Pread.class, null);
		finished(pread);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(pread).getResultCode());
	}

	@Test
	public void ratingFourStarsAsksForMarket() {
		Rating rating = start(Rating.class, null);
		((RatingBar) rating.findViewById(R.id.RatingBarRating)).setRating(4);
		rating.findViewById(R.id.ButtonRatingSend).performClick();
		request("/android/rating/talking.pl?type=1&text=&rating=4&app_name=");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The dialog button's work is posted, so a short pass runs it before the next intent is
		// read.
		pass(10);
		assertEquals("market://details?id=com.selvoro.talking.maxthefirefighter", next(rating).getDataString());
	}

	@Test
	public void ratingTwoStarsAsksForCommentAndSendsIt() {
		Rating rating = start(Rating.class, null);
		((RatingBar) rating.findViewById(R.id.RatingBarRating)).setRating(2);
		EditText editText = rating.findViewById(R.id.EditTextRating);
		editText.setText("Too hot");
		rating.findViewById(R.id.ButtonRatingSend).performClick();
		request("/android/rating/talking.pl?type=1&text=Too hot&rating=2&");
		// With two stars, the first send is of type 1: it clears the field, switches the intro
		// text and keeps the screen open. The second send is of type 2 and finishes it.
		assertEquals("", editText.getText().toString());
		assertEquals(rating.getString(R.string.rating_text_intro2),
				((TextView) rating.findViewById(R.id.TextViewRatingIntro)).getText().toString());
		assertFalse(rating.isFinishing());

		editText.setText("More fires");
		rating.findViewById(R.id.ButtonRatingSend).performClick();
		request("/android/rating/talking.pl?type=2&text=More fires&rating=2&");
		assertTrue(rating.isFinishing());
	}
}
