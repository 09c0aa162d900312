/*
 * Runs a memory game in which the player repeats a sequence of cats. The tutorial's finish starts
 * looping background music and the game. A start animation leads into rounds: each item of the
 * ItemPool sequence is shown once per second as a cat animation with its sound, then three buttons
 * appear and must be tapped in the same order. Animation finish callbacks chain the phases.
 * Timers, posted to the UI thread through one Handler, pace playback and idle replays, and every
 * stop or navigation exit cancels them.
 */
package com.selvoro.game.rescue;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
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
import com.selvoro.talking.maxthefirefighter.R;
import com.selvoro.talking.maxthefirefighter.SoundPool;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Listens to its own animation finishes and button touches, so both paths drive the same game
 * state fields.
 */
public class GameRescueActivity extends Activity implements
		FrameAnimation.OnFrameAnimationListener, OnTouchListener {

	// game id
	public final static String GAME_ID = "game_rescue";

	// linear layout for buttons
	private LinearLayout linearLayout;

	// animation
	private FrameAnimation frameAnimation;

	// sound
	private MediaPlayer mediaPlayer = new MediaPlayer();
	private SoundPool soundPool;

	// animations
	private final int animationStart = 0;
	private final int animationWait = 1;
	private final int animationActionUp = 2;
	private final int animationCloseUp = 3;
	private final int animationActionDown = 4;
	private final int animationEnd = 5;
	/**
	 * Indexed by an item value 0 to 2 from ItemPool, giving animation id 6, 7 or 8; the same id is
	 * used as the SoundPool sound index.
	 */
	private final int[] animationCats = { 6, 7, 8 };

	// item pool
	private ItemPool itemPool = new ItemPool();
	/**
	 * Index of the next pool item the player must tap; set back to 0 whenever a round starts.
	 */
	private int positionItem;

	// high score
	private Highscore highscore;

	// timer for buttons in color mode
	private Timer[] timer = new Timer[3];

	// handler for timer interaction on ui thread
	private Handler handler = new Handler();

	// tutorial
	private Tutorial tutorial;

	// ad
	private Ad ad;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.game_rescue);

		// linear layout and buttons
		linearLayout = (LinearLayout) findViewById(R.id.LinearLayoutGameRescueButton);
		findViewById(R.id.ImageViewGameRescueButton1).setOnTouchListener(this);
		findViewById(R.id.ImageViewGameRescueButton2).setOnTouchListener(this);
		findViewById(R.id.ImageViewGameRescueButton3).setOnTouchListener(this);

		// animation
		frameAnimation = new FrameAnimation(this,
				(ImageView) findViewById(R.id.ImageViewGameRescueAnimation),
				new String[] { GAME_ID });
		frameAnimation.setOnFrameAnimationListener(this);

		// sound
		soundPool = new SoundPool(this, 1, new String[] { GAME_ID },
				new int[] { frameAnimation.getLength() });

		// navigation
		new Navigation(this, Navigation.GAME_RESCUE)
				.setOnNavigationListener(new Navigation.OnNavigationListener() {
					// Any navigation tap cancels all timers and sounds; music stops only when
					// another activity will be launched.
					public void onNavigationClick(boolean activitySwitch,
							int action) {
						// stop background, if a new activity will be started
						if (activitySwitch && mediaPlayer.isPlaying()) {
							mediaPlayer.stop();
						}
						// stop possible timers
						for (Timer t : timer) {
							if (t != null) {
								t.cancel();
							}
						}
						// stop sounds
						soundPool.stop();
					}
				});

		// high score
		highscore = new Highscore(
				(ImageView) findViewById(R.id.ImageViewScoretab),
				(TextView) findViewById(R.id.TextViewHighscore), "global",
				false);

		// tutorial
		tutorial = new Tutorial(
				this,
				(LinearLayout) findViewById(R.id.LinearLayoutGameRescueTutorial),
				R.drawable.game_rescue_tutorial);
		tutorial.setOnTutorialListener(new Tutorial.OnTutorialListener() {
			// Releases the old player and creates a new one each time, so the music starts from
			// the beginning before the game starts.
			public void onFinish() {
				// stop background music if it is running
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}
				// start new background music
				mediaPlayer.release();
				mediaPlayer = MediaPlayer.create(GameRescueActivity.this,
						R.raw.game_rescue_background);
				mediaPlayer.setLooping(true);
				mediaPlayer.start();
				// start game
				startGame();
			}
		});

		// ads
		ad = new Ad(this, (LinearLayout) findViewById(R.id.LinearLayoutGameRescueAd));

		// keep screen on
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// allow audio streaming with the hardware buttons
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Play begins only through the tutorial's onFinish callback, not directly here.
		tutorial.start();
		ad.start(Ad.DELAY_DEFAULT);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// stop possible timers
		for (Timer t : timer) {
			if (t != null) {
				t.cancel();
			}
		}
		// stop main music
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}
		// stop helper
		frameAnimation.stop();
		soundPool.stop();
		tutorial.stop();
		ad.stop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// don't keep the main music running
		mediaPlayer.release();
		// release all sounds
		soundPool.release();
		// The score is saved only when the activity is destroyed.
		highscore.save();
		// destroy ad
		ad.destroy(false);
	}

	/**
	 * Draws a fresh pool of three random items and plays the intro once; its finish starts the
	 * first round.
	 */
	private void startGame() {
		itemPool.reset();
		frameAnimation.play(animationStart, FrameAnimation.ONE_TIME);
	}

	/**
	 * Replays the whole current sequence with the buttons hidden. The timer fires at once and then
	 * every 1000 ms: with 3 items, the ticks at 0, 1 and 2 s show items 0 to 2, and the tick at 3
	 * s calls setButtons, which cancels this timer.
	 */
	private void startRound() {
		positionItem = 0;
		linearLayout.setVisibility(View.GONE);
		// timer for color mode
		timer[0] = new Timer();
		timer[0].schedule(new TimerTask() {
			// Captured when the task is created; the pool grows only after a round's last correct
			// tap, never during playback.
			final int itemPoolSize = itemPool.getPool().size();
			int position = 0;

			public void run() {
				// The TimerTask runs on a background thread, so view and animation calls are
				// posted to the handler made on the UI thread.
				handler.post(new Runnable() {
					public void run() {
						if (position < itemPoolSize) {
							// play animation and sound
							frameAnimation
									.play(animationCats[itemPool.getPool().get(
											position)],
											FrameAnimation.PINGPONG);
							// Uses the same item as the animation; the post-increment moves on to
							// the next item for the following tick.
							soundPool
									.play(animationCats[itemPool.getPool().get(
											position++)], false);
						} else {
							setButtons();
						}
					}
				});
			}
		}, 0, 1000);
	}

	/**
	 * The looping wait animation started here is what onTouch checks, so taps count only from this
	 * point.
	 */
	private void setButtons() {
		// stop game mode timer
		if (timer[0] != null) {
			timer[0].cancel();
			timer[0] = null;
		}

		frameAnimation.play(animationWait, FrameAnimation.LOOP);
		linearLayout.setVisibility(View.VISIBLE);
		// start global idle timer to start a new round
		timer[2] = new Timer();
		// If no tap comes within 5000 ms, startRound replays the sequence and resets positionItem,
		// so the player starts over.
		timer[2].schedule(new TimerTask() {
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						startRound();
					}
				});
			}
		}, 5000);
	}

	/**
	 * Chains the one-time animations. Start leads to a round. After a completed round, action up,
	 * close up and action down play in turn before the next round. End restarts with a new pool.
	 * The looping wait and cat animations fall through with no action.
	 */
	public void onAnimationFinish(int animation) {
		if (animationStart == animation) {
			startRound();
		} else if (animationActionUp == animation) {
			frameAnimation.play(animationCloseUp, FrameAnimation.ONE_TIME);
		} else if (animationCloseUp == animation) {
			frameAnimation.play(animationActionDown, FrameAnimation.ONE_TIME);
		} else if (animationActionDown == animation) {
			startRound();
		} else if (animationEnd == animation) {
			startGame();
		}
	}

	/**
	 * Required by the listener interface; slides have no effect here.
	 */
	public void onSlide(int slide) {
	}

	public boolean onTouch(View view, MotionEvent motionevent) {
		// Only a press while the wait animation loops counts, so taps during playback or
		// transitions are ignored.
		if (motionevent.getAction() == MotionEvent.ACTION_DOWN
				&& frameAnimation.currentAnimation() == animationWait) {

			// stop global timer
			if (timer[2] != null) {
				// The first press stops the idle replay for the rest of this round; nothing
				// schedules it again until the next setButtons.
				timer[2].cancel();
				timer[2] = null;
			}

			// press the correct button?
			if (Integer.valueOf(view.getTag().toString()) == itemPool.getPool()
					.get(positionItem)) {
				// Each button's tag holds the item value it stands for. A match plays that cat's
				// sound and advances to the next expected item.
				soundPool.play(animationCats[itemPool.getPool()
						.get(positionItem)], false);
				positionItem++;

				// all buttons pressed in round
				if (positionItem == itemPool.size()) {
					// After the last item the buttons hide, and the score rises once for each
					// completed round.
					linearLayout.setVisibility(View.GONE);
					highscore.increaseHighscore(Highscore.INCREASE_DEFAULT);

					// increase item pool or restart the game
					if (itemPool.addItem()) { // pool grown, next round
						// With fewer than 10 items one more is added; once the pool holds 10,
						// addItem fails and the end animation plays.
						frameAnimation.play(animationActionUp, FrameAnimation.ONE_TIME);
					} else { // pool full, game ends
						frameAnimation.play(animationEnd, FrameAnimation.ONE_TIME);
					}
				}
			} else {
				// A wrong tap plays sound 0 and does not advance, so the expected item stays the
				// same.
				soundPool.play(0, false);
			}
		}
		// Returns false, so the touch is not consumed.
		return false;
	}
}
