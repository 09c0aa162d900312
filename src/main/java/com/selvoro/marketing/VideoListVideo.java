/*
 * Activity that starts a VideoView on the EXTRA_VIDEO uri when it is created and shows a progress
 * bar until the player reports it is prepared. An Ad in its own layout runs between onStart and
 * onStop and is destroyed with the activity. Completion or a playback error finishes the activity.
 * The first touch-down anywhere on the frame opens EXTRA_TARGET, when it is not empty, as a view
 * intent and then finishes as well.
 */
package com.selvoro.marketing;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.selvoro.talking.maxthefirefighter.R;

/**
 * Plays a video chosen in the video list, with an ad on top. A tap opens the video's target link;
 * the end or an error of the video closes the screen.
 */
public class VideoListVideo extends Activity implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
    MediaPlayer.OnErrorListener, View.OnTouchListener {

  /**
   * Intent extras: the uri of the video to play and the link opened on a tap.
   */
  public static final String EXTRA_VIDEO = "ExtraVideo";
  public static final String EXTRA_TARGET = "ExtraTarget";

  private ProgressBar progressBar;
  private String target;
  private Ad ad;

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    setContentView(R.layout.videolistvideo);

    target = getIntent().getStringExtra(EXTRA_TARGET);

    progressBar = (ProgressBar) findViewById(R.id.ProgressBarVideoListVideo);
    // Hidden only by onPrepared; with no EXTRA_VIDEO nothing is prepared, so it stays visible
    // until a touch closes the screen.
    progressBar.setVisibility(View.VISIBLE);

    findViewById(R.id.FrameLayoutVideoListVideo).setOnTouchListener(this);

    VideoView videoView = (VideoView) findViewById(R.id.VideoViewVideoListVideo);
    videoView.setOnPreparedListener(this);
    videoView.setOnCompletionListener(this);
    videoView.setOnErrorListener(this);

    String video = getIntent().getStringExtra(EXTRA_VIDEO);

    if (video != null) {

      videoView.setVideoURI(Uri.parse(video));
      videoView.start();
    }

    // Created here but started only in onStart, so the ad runs only while the activity is visible.
    ad = new Ad(this, (LinearLayout) findViewById(R.id.LinearLayoutVideoListVideoAd));

    // Volume knob on hardware used as media knob.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
  }

  @Override
  protected void onStart() {

    super.onStart();

    ad.start(Ad.DELAY_DEFAULT);
  }

  @Override
  protected void onStop() {

    super.onStop();

    ad.stop();
  }

  @Override
  protected void onDestroy() {

    super.onDestroy();

    ad.destroy(false);
  }

  @Override
  public void onPrepared(MediaPlayer mp) {

    progressBar.setVisibility(View.GONE);
  }

  @Override
  public void onCompletion(MediaPlayer mp) {

    finish();
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {

    finish();

    // Returning true marks the error as handled, so the player does not go on to call onCompletion
    // as well.
    return true;
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {

    // Only ACTION_DOWN acts, so one touch gesture opens the target once and finishes once.
    if (event.getAction() == MotionEvent.ACTION_DOWN) {

      if (target != null && !target.equals("")) {

        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(target)));
      }

      finish();
    }

    return true;
  }
}
