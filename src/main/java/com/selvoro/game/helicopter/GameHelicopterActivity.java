/*
 * Runs a helicopter mini-game. After the tutorial finishes, a looping background track starts and
 * a round of three fires begins. Each fire plays an action animation back and forth, and onSlide
 * shows a button near the ends of its progress. A press during the action plays that fire's kill
 * animation, which scores points. The finish callback drives every step by comparing the finished
 * index with the animation fields, and fire selects the per-fire entries; after the third fire the
 * end animation plays and its finish starts a new round.
 */
package com.selvoro.game.helicopter;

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

public class GameHelicopterActivity extends Activity
implements FrameAnimation.OnFrameAnimationListener, OnTouchListener
{
   // access points
   public static final String	GAME_ID	= "game_helicopter";
   // member's
   // - general
   private MediaPlayer		mediaPlayer					= new MediaPlayer();
   private SoundPool			soundPool					= null;
   private LinearLayout	linearLayout				= null;
   private FrameAnimation	frameAnimation				= null;
   private Tutorial			tutorial					= null;
   private Ad				ad							= null;
   // - animations
   private int				animation_start;
   private int				animation_charge;
   private int				animation_wait;
   private int				animation_end;
   private int				animation_kill_fire[]	= new int[3];
   private int				animation_action[]		= new int[3];
   // - game values
   private int				fire				= 0;
   /**
    * Number of fires per round; fire counts up from 0, and reaching this value switches to the end
    * animation.
    */
   private final int		fireEnd;
   /**
    * Counts replays of the current action animation and is set back to 0 on each first play.
    */
   private int				action				= 0;
   private boolean		actionReverse			= false;
   /**
    * Mirrors the button's visibility, so onSlide calls setVisibility only when the state flips.
    */
   private boolean		linearLayoutVisible	= false;
   // - statistics
   private Highscore		highscore;

   // methods
   public GameHelicopterActivity()
   {
      // init members
      animation_start = 0;
      animation_charge = 1;
      animation_wait = 2;
      animation_kill_fire[0] = 4;
      animation_kill_fire[1] = 6;
      animation_kill_fire[2] = 8;
      animation_action[0] = 3;
      animation_action[1] = 5;
      animation_action[2] = 7;
      animation_end = 9;
      fireEnd = 3;
   }

   @Override protected void onCreate(final Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.game_helicopter);
      // linear layout
      linearLayout = (LinearLayout)findViewById(R.id.LinearLayoutGameHelicopterButton);
      // animation touch
      findViewById(R.id.ImageViewGameHelicopterButton).setOnTouchListener(this);
      // animation this
      frameAnimation = new FrameAnimation(this, (ImageView)findViewById(R.id.ImageViewGameHelicopterAnimation), new String[]{GAME_ID});
      frameAnimation.setOnFrameAnimationListener(this);
      // sound pool
      soundPool = new SoundPool(this, 1, new String[]{GAME_ID}, new int[]{frameAnimation.getLength()});
      // navigation
      new Navigation(this, Navigation.GAME_HELICOPTER).setOnNavigationListener(new OnNavigationListener()
      {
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
      tutorial = new Tutorial(this, (LinearLayout)findViewById(R.id.LinearLayoutGameHelicopterTutorial), R.drawable.game_helicopter_tutorial);
      tutorial.setOnTutorialListener(new Tutorial.OnTutorialListener()
      {
	 @Override public void onFinish()
	 {
	    // background music
	    if(mediaPlayer.isPlaying() == true)
	       mediaPlayer.stop();
	    // The player is released and replaced on every tutorial finish, because onStart runs the
	    // tutorial again after a stop; on the first run this releases the idle player created with
	    // the field.
	    mediaPlayer.release();
	    mediaPlayer = MediaPlayer.create(GameHelicopterActivity.this, R.raw.game_helicopter_background);
	    mediaPlayer.setLooping(true);
	    mediaPlayer.start();
	    // start game
	    startGame();
	 }
      });
      // marketing
      ad = new Ad(this, (LinearLayout)findViewById(R.id.LinearLayoutGameHelicopterAd));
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
      // Releases both players, then saves the best score held in memory; the Highscore was built
      // without loading, so it is this in-memory value, shared through the global id, that gets
      // written.
      mediaPlayer.release();
      soundPool.release();
      // save highscore
      highscore.save();
      // destroy marketing
      ad.destroy(false);
   }

   private void startGame()
   {
      // Resets the fire count and hides the button before the start animation, whose finish begins
      // the first action.
      fire = 0;
      linearLayoutVisible = false;
      linearLayout.setVisibility(View.GONE);
      frameAnimation.play(animation_start, FrameAnimation.ONE_TIME);
   }

   @Override public void onAnimationFinish(final int index)
   {
      // The end check comes first: after the third fire, fire equals fireEnd and the later
      // branches would read the per-fire arrays at that position.
      if(animation_end == index)
	 startGame();
      else
	 if(animation_start == index || animation_charge == index || animation_wait == index)
	 {
	    // True before the action plays with ONE_TIME, false before it plays with REVERSE. onSlide
	    // reads it to pick the progress range that shows the button.
	    actionReverse = true;
	    // Start, charge and wait all lead into the current fire's action played forward, with the
	    // replay count reset.
	    frameAnimation.play(animation_action[fire], FrameAnimation.ONE_TIME);
	    action = 0;
	 }
	 else
	    if(animation_action[fire] == index)
	       if(action < 6)
	       {
		  // Up to six replays alternate direction, so the action plays seven times in all:
		  // forward, reverse, forward, reverse, forward, reverse, forward. Then the wait animation
		  // and its sound play, and the wait's finish restarts the action through the branch
		  // above.
		  action++;
		  if(actionReverse == true)
		  {
		     actionReverse = false;
		     frameAnimation.play(animation_action[fire], FrameAnimation.REVERSE);
		  }
		  else
		  {
		     actionReverse = true;
		     frameAnimation.play(animation_action[fire], FrameAnimation.ONE_TIME);
		  }
	       }
	       else
	       {
		  // wait
		  frameAnimation.play(animation_wait, FrameAnimation.ONE_TIME);
		  // The sound index is the same value as the wait animation index.
		  soundPool.play(animation_wait, false);
	       }
	    else
	       if(animation_kill_fire[fire] == index)
	       {
		  // Each fire adds 100 points, so three fires give 300 per round, which is the first
		  // score-tab threshold.
		  fire++;
		  highscore.increaseHighscore(Highscore.INCREASE_DEFAULT);
		  linearLayout.setVisibility(View.GONE);
		  if(fire == fireEnd)
		     frameAnimation.play(animation_end, FrameAnimation.ONE_TIME);
		  else
		     frameAnimation.play(animation_charge, FrameAnimation.ONE_TIME);
	       }
   }

   @Override public void onSlide(final int progress)
   {
      // Skips the per-fire array read once every fire is out.
      if(fire < fireEnd)
	 if(frameAnimation.currentAnimation() == animation_action[fire])
	 {
	    boolean check = false;
	    // While the action plays forward, the button shows at progress 2 or below; while it plays
	    // in reverse, it shows at 18 or above.
	    if(actionReverse == true && progress <= 2)
	       check = true;
	    else
	       if(actionReverse == false && progress >= 18)
		  check = true;
	    if(check == true && linearLayoutVisible == false)
	    {
	       linearLayout.setVisibility(View.VISIBLE);
	       linearLayoutVisible = true;
	    }
	    else
	       if(check == false && linearLayoutVisible == true)
	       {
		  linearLayout.setVisibility(View.GONE);
		  linearLayoutVisible = false;
	       }
	 }
   }

   @Override public boolean onTouch(final View v, final MotionEvent event)
   {
      // Any press during the current action plays the kill animation, whether or not the button is
      // showing; presses during other animations do nothing.
      if(frameAnimation.currentAnimation() == animation_action[fire] && event.getAction() == MotionEvent.ACTION_DOWN)
      {
	 linearLayout.setVisibility(View.GONE);
	 linearLayoutVisible = false;
	 frameAnimation.play(animation_kill_fire[fire], FrameAnimation.ONE_TIME);
      }
      // Returns false, so the touch is not consumed here and the view's own handling still runs.
      return(false);
   }
}
