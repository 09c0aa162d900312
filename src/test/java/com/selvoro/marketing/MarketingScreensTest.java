/*
 * Checks two marketing screens. AppList is reached from the home screen's app-list icon, and
 * VideoListVideo is started directly with a video and a target. Links and taps leave the app
 * through ACTION_VIEW intents. Each screen finishes on its close button, on a tap or when the
 * video ends.
 */
package com.selvoro.marketing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.selvoro.talking.maxthefirefighter.AppTestBase;
import com.selvoro.talking.maxthefirefighter.MainActivity;
import com.selvoro.talking.maxthefirefighter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class MarketingScreensTest extends AppTestBase {

  private static final String VIDEO = "http://videolist.android.adserver.example/video.mp4";
  private static final String TARGET = "http://target.example/app";

  @Test
  public void appListFromHomeScreenShowsServerListAndOpensForeignLinks() {

    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    main.findViewById(R.id.ImageViewMainAppList).performClick();
    Intent intent = shadowOf(main).getNextStartedActivity();
    assertEquals(AppList.class.getName(), intent.getComponent().getClassName());
    // CallBy must show up again as the call_by parameter at the end of the list's URL.
    assertEquals("Talking", intent.getStringExtra("CallBy"));

    AppList appList = Robolectric.buildActivity(AppList.class, intent).setup().get();
    // The WebView is reached as the container's first child, not by id.
    WebView webView = (WebView) ((LinearLayout) appList.findViewById(R.id.LinearLayoutAppListContainer)).getChildAt(0);
    String url = shadowOf(webView).getLastLoadedUrl();
    assertTrue(url, url.startsWith("http://talkingmaxthefirefighter.android.adserver.example/android/ad/applist/applist.pl?app_name="));
    assertTrue(url, url.endsWith("&call_by=Talking"));

    // Returning true means the WebView does not load the link itself; AppList hands it to an
    // ACTION_VIEW intent instead.
    assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, TARGET));
    Intent view = shadowOf(appList).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(TARGET, view.getDataString());

    appList.findViewById(R.id.ImageViewAppListClose).performClick();
    assertTrue(appList.isFinishing());
  }

  @Test
  public void videoListVideoPlaysOpensTargetOnTapAndClosesAtEnd() {

    Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoListVideo.class)
        .putExtra("ExtraVideo", VIDEO).putExtra("ExtraTarget", TARGET);
    VideoListVideo video = Robolectric.buildActivity(VideoListVideo.class, intent).setup().get();
    View progressBar = video.findViewById(R.id.ProgressBarVideoListVideo);
    // The progress bar stays visible until the video is prepared.
    assertEquals(View.VISIBLE, progressBar.getVisibility());

    ShadowVideoView videoView = shadowOf((VideoView) video.findViewById(R.id.VideoViewVideoListVideo));
    // Calling the prepared listener with no player is enough to hide the bar and leave the video
    // address set.
    videoView.getOnPreparedListener().onPrepared(null);
    assertEquals(View.GONE, progressBar.getVisibility());
    assertEquals(VIDEO, videoView.getVideoURIString());

    View frame = video.findViewById(R.id.FrameLayoutVideoListVideo);
    // One ACTION_DOWN on the frame opens the target and finishes the screen.
    frame.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, frame.getWidth() / 2, frame.getHeight() / 2, 0));
    Intent view = shadowOf(video).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(TARGET, view.getDataString());
    assertTrue(video.isFinishing());

    // A second instance is needed because the first is already finishing; the end of the video
    // alone finishes this one.
    VideoListVideo second = Robolectric.buildActivity(VideoListVideo.class, intent).setup().get();
    shadowOf((VideoView) second.findViewById(R.id.VideoViewVideoListVideo)).getOnCompletionListener().onCompletion(null);
    assertTrue(second.isFinishing());
  }
}
