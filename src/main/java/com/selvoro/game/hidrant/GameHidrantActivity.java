/*
 * Runs a mini-game whose round is three fires, each waiting for a touch before water is sprayed.
 * After the tutorial, a looping background track starts and the start animation plays. From then
 * on the finish callback chains each next animation, with fire picking the per-fire entries. A
 * press during a wait animation starts that fire's action sequence, whose water animation scores
 * points and moves on to the next fire; after the third fire the end and game-end animations play
 * and a new round begins.
 */
package com.selvoro.game.hidrant;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvoro.game.Highscore;
import com.selvoro.game.Tutorial;
import com.selvoro.marketing.Ad;
import com.selvoro.talking.maxthefirefighter.FrameAnimation;
import com.selvoro.talking.maxthefirefighter.Navigation;
import com.selvoro.talking.maxthefirefighter.Navigation.OnNavigationListener;
import com.selvoro.talking.maxthefirefighter.R;
import com.selvoro.talking.maxthefirefighter.SoundPool;

public class GameHidrantActivity extends Activity
implements OnTouchListener, FrameAnimation.OnFrameAnimationListener
{
   // access points
   public static final String	GAME_ID	= "game_hidrant";
   // member's
   // - general
   private MediaPlayer		mediaPlayer					= new MediaPlayer();
   private SoundPool			soundPool					= null;
   private LinearLayout	linearLayout				= null;
   private FrameAnimation	frameAnimation				= null;
   private Tutorial			tutorial					= null;
   private Ad				ad							= null;
   // - animations
   private int				animationGameEnd;
   private int				animationStart;
   private int				animationEnd;
   /**
    * Each of these arrays holds one animation index per fire, filled in the constructor: fire 0
    * uses 3 to 7, fire 1 uses 8 to 12 and fire 2 uses 13 to 17.
    */
   private int				animationWait1[]			= new int[3];
   private int				animationWait2[]			= new int[3];
   private int				animationActionStart[]	= new int[3];
   private int				animationAction[]			= new int[3];
   private int				animationWater[]			= new int[3];
   // - game values
   private int				fire				= 0;
   /**
    * Fires per round; fire counts up from 0 to this value.
    */
   private final int		fireEnd;
   // - statistics
   private Highscore		highscore;

   // methods
   public GameHidrantActivity()
   {
      // init members
      animationGameEnd = 0;
      animationStart = 1;
      animationEnd = 2;
      animationWait1[0] = 3;
      animationWait2[0] = 4;
      animationActionStart[0] = 5;
      animationAction[0] = 6;
      animationWater[0] = 7;
      animationWait1[1] = 8;
      animationWait2[1] = 9;
      animationActionStart[1] = 10;
      animationAction[1] = 11;
      animationWater[1] = 12;
      animationWait1[2] = 13;
      animationWait2[2] = 14;
      animationActionStart[2] = 15;
      animationAction[2] = 16;
      animationWater[2] = 17;
      fireEnd = 3;
   }

   @Override protected void onCreate(final Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.game_hidrant);
      // linear layout
      linearLayout = (LinearLayout)findViewById(R.id.LinearLayoutGameHidrantButton);
      // animation touch
      findViewById(R.id.ImageViewGameHidrantButton).setOnTouchListener(this);
      // animation this
      frameAnimation = new FrameAnimation(this, (ImageView)findViewById(R.id.ImageViewGameHidrantAnimation), new String[]{GAME_ID});
      frameAnimation.setOnFrameAnimationListener(this);
      // sound pool
      soundPool = new SoundPool(this, 1, new String[]{GAME_ID}, new int[]{frameAnimation.getLength()});
      // navigation
      new Navigation(this, Navigation.GAME_HIDRANT).setOnNavigationListener(new OnNavigationListener()
      {
	 // Stops the music only when navigation opens a new activity; sounds stop on every click.
	 @Override public void onNavigationClick(final boolean newActivity, final int index)
	 {
	    if(newActivity == true)
	    {
	       // stop media player
	       if(mediaPlayer.isPlaying() == true)
		  mediaPlayer.stop();
	    }
	    // sound pool
	    soundPool.stop();
	 }
      });
      // highscore
      highscore = new Highscore((ImageView)findViewById(R.id.ImageViewScoretab), (TextView)findViewById(R.id.TextViewHighscore), "global",
			false);
      // tutorial
      tutorial = new Tutorial(this, (LinearLayout)findViewById(R.id.LinearLayoutGameHidrantTutorial), R.drawable.game_hidrant_tutorial);
      tutorial.setOnTutorialListener(new Tutorial.OnTutorialListener()
      {
	 @Override public void onFinish()
	 {
	    // background music
	    if(mediaPlayer.isPlaying() == true)
	       mediaPlayer.stop();
	    // The player is replaced on each tutorial finish, because onStart runs the tutorial again
	    // after a stop; the first time, this releases the idle player created with the field.
	    mediaPlayer.release();
	    mediaPlayer = MediaPlayer.create(GameHidrantActivity.this, R.raw.game_hidrant_background);
	    mediaPlayer.setLooping(true);
	    mediaPlayer.start();
	    // start game
	    startGame();
	 }
      });
      // marketing
      ad = new Ad(this, (LinearLayout)findViewById(R.id.LinearLayoutGameHidrantAd));
      // screen on
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      // audio stream
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
   }

   @Override protected void onStart()
   {
      super.onStart();
      // run tutorial
      tutorial.start();
      // run marketing
      ad.start(Ad.DELAY_DEFAULT);
   }

   @Override protected void onStop()
   {
      super.onStop();
      // stop media player
      if(mediaPlayer.isPlaying() == true)
	 mediaPlayer.stop();
      // stop animation this
      frameAnimation.stop();
      // stop sounds
      soundPool.stop();
      // stop tutorial
      tutorial.stop();
      // stop marketing
      ad.stop();
   }

   @Override protected void onDestroy()
   {
      super.onDestroy();
      // Releases the players and saves the in-memory best score; this Highscore was built with
      // loading off, so the value is never read back from preferences here.
      mediaPlayer.release();
      soundPool.release();
      // save highscore
      highscore.save();
      // destroy marketing
      ad.destroy(false);
   }

   private void startGame()
   {
      // Resets the fire count; the start animation's finish shows the button and begins the first
      // wait.
      fire = 0;
      frameAnimation.play(animationStart, FrameAnimation.ONE_TIME);
      // The start sound index matches the start animation index.
      soundPool.play(animationStart, false);
   }

   @Override public void onAnimationFinish(final int index)
   {
      // The two end checks come first and need no fire index, so they still work once fire has
      // reached fireEnd.
      if(index == animationEnd)
	 frameAnimation.play(animationGameEnd, FrameAnimation.ONE_TIME);
      else
	 if(index == animationGameEnd)
	    startGame();
	 else
	    if(index == animationWait1[fire])
	    {
	       frameAnimation.play(animationWait2[fire], FrameAnimation.ONE_TIME);
	       // Plays sound 4, the same value as the first fire's second wait animation.
	       soundPool.play(4, false);
	    }
	    else
	       if(index == animationWait2[fire] || index == animationStart)
	       {
		  // After the start or the second wait, the first wait plays with mode 3 and the button is
		  // shown; the two waits alternate until a press.
		  frameAnimation.play(animationWait1[fire], 3);
		  linearLayout.setVisibility(View.VISIBLE);
	       }
	       else
		  if(index == animationActionStart[fire])
		     frameAnimation.play(animationAction[fire], 3);
		  else
		     if(index == animationAction[fire])
			frameAnimation.play(animationWater[fire], FrameAnimation.ONE_TIME);
		     else
			if(index == animationWater[fire])
			{
			   // A finished water animation puts out a fire and adds 100 points, so three fires
			   // give 300 per round.
			   fire++;
			   highscore.increaseHighscore(Highscore.INCREASE_DEFAULT);
			   // Only the last fire hides the button; otherwise the next fire's first wait plays
			   // and the button stays visible.
			   if(fire == fireEnd)
			   {
			      linearLayout.setVisibility(View.GONE);
			      frameAnimation.play(animationEnd, FrameAnimation.ONE_TIME);
			      soundPool.play(animationEnd, false);
			   }
			   else
			      frameAnimation.play(animationWait1[fire], 3);
			}
   }

   @Override public boolean onTouch(final View v, final MotionEvent event)
   {
      // Only the current fire's two wait animations accept a press, and the button is not hidden
      // here, so it stays visible through the action.
      if(frameAnimation.currentAnimation() == animationWait1[fire] || frameAnimation.currentAnimation() == animationWait2[fire])
	 if(event.getAction() == MotionEvent.ACTION_DOWN)
	    frameAnimation.play(animationActionStart[fire], FrameAnimation.ONE_TIME);
      // Returns false, leaving the event unconsumed so the view's own handling still runs.
      return(false);
   }

   /**
    * Left empty, since this game reacts to no progress updates.
    */
   @Override public void onSlide(final int progress)
   {
   }
}
