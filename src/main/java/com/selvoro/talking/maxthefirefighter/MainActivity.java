/*
 * Main screen: a character animation that cycles by itself and reacts to touch zones, navigation
 * buttons, voice recording and new intents. Every change goes through playAnimation, which first
 * silences the previous sounds in stopAnimation and then starts the matching voice, effect or
 * dance music, the sound entry, the vibration and the frames. FrameAnimation's finish callback
 * chains the next animation, so playback continues without input. Resources are stopped in onStop
 * and released in onDestroy.
 */
package com.selvoro.talking.maxthefirefighter;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvoro.game.Highscore;
import com.selvoro.marketing.Ad;
import com.selvoro.marketing.AppList;
import com.selvoro.marketing.AppSpot;
import com.selvoro.marketing.VideoSpot;

import java.util.Random;

public class MainActivity extends Activity implements View.OnClickListener, View.OnTouchListener, Navigation.OnNavigationListener{
	
	private FrameAnimation frameAnimation;
	private SoundPool soundPool;
	private MediaPlayer mediaPlayer = new MediaPlayer();
	private SoundBaseFx [] soundBaseFX = new SoundBaseFx[2];
	private SharedPreferences sharedPreferences;
	private Highscore highscore;
	private Voice voice;
	private Vibration vibration;
	private Ad ad;
	private AppSpot appSpot;
	private VideoSpot videoSpot;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        frameAnimation = new FrameAnimation(MainActivity.this,(ImageView)findViewById(R.id.ImageViewMainAnimation), new String[]{Animations.ANIMATION_ID});
        
        // Chain after start 0: no branch matches, so wait plays 3 times, then a random pick, then
        // wait again. Talk-random 17 is reported as 5, because playAnimation plays 5 in its place.
        frameAnimation.setOnFrameAnimationListener(new FrameAnimation.OnFrameAnimationListener() {
			
			@Override
			public void onSlide(int frame) {
				
			}
			
			@Override
			public void onAnimationFinish(int animation) {
				
				if(Animations.isDanceAnimation(animation)){
					// Dance n is followed by n+1 looping; stopAnimation sees n+1-1 as a dance and
					// keeps the music.
					playAnimation(animation+1,FrameAnimation.LOOP,false);
				}else if(Animations.ANIMATION_ANSWER_PHONE == animation){
					// The phone animation 2 is followed by 3, which playAnimation pairs with the
					// first effect set.
					playAnimation(animation+1,FrameAnimation.ONE_TIME,false);
				}else if(Animations.ANIMATION_WAIT == animation){
					playAnimation(Animations.ANIMATION_RANDOM[new Random().nextInt(Animations.ANIMATION_RANDOM.length)],FrameAnimation.ONE_TIME,false);
				}else{
				    playAnimation(Animations.ANIMATION_WAIT,3,false);
				}
			}

		
		});
        
        // Receives the number of animations FrameAnimation loaded, so the frame set must be built
        // first.
        soundPool = new SoundPool(this, FrameAnimation.ONE_TIME, new String[]{Animations.ANIMATION_ID}, new int[]{frameAnimation.getLength()});
          
        soundBaseFX[0] = new SoundBaseFx(this, FrameAnimation.ONE_TIME, new String [] {"", "e0_"});
        soundBaseFX[1] = new SoundBaseFx(this, FrameAnimation.ONE_TIME, new String [] {"", "e1_"});
        
        sharedPreferences = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
        
        vibration = new Vibration(this);
        
        // Built only for its effect on the music volume; the object is not kept.
        new Audio(this, sharedPreferences);
        
        highscore = new Highscore((ImageView)findViewById(R.id.ImageViewScoretab),
        		(TextView)findViewById(R.id.TextViewHighscore),
        		"global",
        		true);
        
        highscore.reset();
        
        findViewById(R.id.ImageViewMainAppList).setOnClickListener(this);
        
        voice = new Voice(this,(ImageView)findViewById(R.id.ImageViewNavigationTalk));
        voice.setAmplitudeLimitAutomatically(getIntent().getIntExtra("auto", -1));
        
        // Recording shows listen 16 looping; its end plays talk 5 once, and playAnimation then
        // replays the last recording. The end of playback returns to wait.
        voice.setOnVoiceListener(new Voice.OnVoiceListener() {
			
			@Override
			public void OnRecordStop() {
				playAnimation(Animations.ANIMATION_TALK[0],FrameAnimation.ONE_TIME,false);
			}
			
			@Override
			public void OnRecordStart() {
				playAnimation(Animations.ANIMATION_LISTEN[0],FrameAnimation.LOOP,false);
			}
			
			@Override
			public void OnPlayStop(int sequence) {
				playAnimation(Animations.ANIMATION_WAIT,3,false);
			}
			
			@Override
			public void OnPlayStart(int sequence) {
				
			}
			
			@Override
			public void OnError() {
				
			}
		});
        
        ImageView imageViewMainOptions = (ImageView)findViewById(R.id.ImageViewMainOptions);
        imageViewMainOptions.setOnClickListener(MainActivity.this);
        
        // Touch views are named ViewMainTouch1, 2, and so on, and the search stops at the first
        // missing name. Each view's tag selects the reaction in onTouch.
        for(int i = 1; i < 99; i++){
        	int id = getResources().getIdentifier("ViewMainTouch"+i, "id", getPackageName());
        	if(id == 0) break;
        	findViewById(id).setOnTouchListener(this);
        }
        
        new Navigation(this, Navigation.HOME)
        .setOnNavigationListener(this);
        
        ad = new Ad(this, (LinearLayout)findViewById(R.id.LinearLayoutMainAd));
        
        videoSpot = new VideoSpot((ImageView)findViewById(R.id.ImageViewMainVideoList));
        
        appSpot = new AppSpot(
        		(ImageView)findViewById(R.id.ImageViewMainAppSpot),
        		"com.selvoro.talking.maxtheworker"
        		);
        
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }
	
	@Override
	public void onStart() {
		super.onStart();
		videoSpot.start();
		highscore.setLayout();
		voice.readPreferences();
		voice.setRandom(true);
		vibration.readPreferences();
		ad.start(Ad.DELAY_DEFAULT);
		appSpot.start(AppSpot.DELAY_DEFAULT);
		// True on first start and after onStop, because onStop calls frameAnimation.stop(), which
		// resets the current animation to -1.
		if(frameAnimation.currentAnimation() == Animations.NO_ANIMATION)
			playAnimation(Animations.ANIMATION_START, FrameAnimation.ONE_TIME,false);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// Navigation puts an animation number in this extra; when it is absent, a random animation
		// plays.
		int animation = intent.getIntExtra(Animations.EXTRA_ANIMATION, Animations.NO_ANIMATION);
		
		if(animation == Animations.NO_ANIMATION)
			playAnimation(Animations.ANIMATION_RANDOM[new Random().nextInt(Animations.ANIMATION_RANDOM.length)],FrameAnimation.ONE_TIME,false);
		else
			playAnimation(animation,FrameAnimation.ONE_TIME,false);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if(mediaPlayer.isPlaying()) mediaPlayer.stop();
        soundPool.stop();
        for (SoundBaseFx soundBaseFxTmp : soundBaseFX)
        	soundBaseFxTmp.stop();
        frameAnimation.stop();
        voice.stop();
        vibration.stop();
        ad.stop();
        appSpot.stop();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		mediaPlayer.release();
		soundPool.release();
		for (SoundBaseFx soundBaseFxTmp : soundBaseFX)
        	soundBaseFxTmp.release();
		voice.release();
		ad.destroy(false);
	}
	
	private void playAnimation(int animation,int repeats, boolean loopSound){
		// Silences the previous sounds before new ones start; the music check there depends on the
		// animation number passed in.
		stopAnimation(animation);
		
		if(Animations.isWaitAnimation(animation)){
			voice.listen(false);
		}else if(!Animations.isListenAnimation(animation)){
			if(Animations.isTalkAnimation(animation)){
				// Replays the last recording at the first output frequency.
				voice.play(voice.getLastVoiceID(), Voice.AUDIO_FREQUENCY_OUT[0], 0);
			}else if(animation == 3){
				soundBaseFX[0].play(1, -1, false);
			}else if(animation == Animations.ANIMATION_TALK_RANDOM){
				// 17 has no frames of its own: from here the sound entry, vibration and frames all
				// use talk 5, with the second effect set.
				animation = Animations.ANIMATION_TALK[0];
				soundBaseFX[1].play(1, -1, false);
			}else if(Animations.isDanceAnimation(animation)){
				int music;
				
				// 7, 9 and 11 map to the first three tracks; 13, the only other dance, reaches the
				// default.
				switch (animation) {
					case 7:
						music = R.raw.dance0;
					break;
					case 9:
						music = R.raw.dance1;
					break;
					case 11:
						music = R.raw.dance2;
					break;
					default:
						music = R.raw.dance3;
					break;
				}
				
				if(mediaPlayer.isPlaying()) mediaPlayer.stop();
				// create returns a new player, so the old one is released first to free its
				// resources.
				mediaPlayer.release();
				mediaPlayer = MediaPlayer.create(this,music);
				mediaPlayer.setLooping(true);
				mediaPlayer.start();
			}
		}
		// Runs for every animation, including wait and listen, after the kind-specific sounds
		// above.
		soundPool.play(animation,loopSound);
		vibration.vibrate(animation);
		frameAnimation.play(animation,repeats);
	}
	
	private void stopAnimation(int animation){
		// Keeps the voice running from listen to talk, so the recording just made can be played
		// back.
		if(!Animations.isListenAnimation(animation) && !Animations.isTalkAnimation(animation)){
			voice.stop();
		}
		vibration.stop();
		// the music keeps playing when a dance continues into its follow-up animation
		if(mediaPlayer.isPlaying() && !Animations.isDanceAnimation(animation-1))
			mediaPlayer.stop();
        soundPool.stop();
        for (SoundBaseFx soundBaseFxTmp : soundBaseFX)
        	soundBaseFxTmp.stop();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only the press starts an animation; the view's tag must hold an integer string. Zone 1
		// picks hello or talk-random with equal chance.
		if(event.getAction()==MotionEvent.ACTION_DOWN){
			int animation = Integer.valueOf(v.getTag().toString());
			if(animation == 0){
				playAnimation(Animations.ANIMATION_GODOWN,FrameAnimation.ONE_TIME,false);
			}else if(animation == 1){
				if(0==new Random().nextInt(2))
					playAnimation(Animations.ANIMATION_HALLO,FrameAnimation.ONE_TIME,false);
				else
			        playAnimation(Animations.ANIMATION_TALK_RANDOM,FrameAnimation.ONE_TIME,false);
			}else if(animation == 2){
				playAnimation(Animations.ANIMATION_HELMET,FrameAnimation.ONE_TIME,false);
			}else if(animation == 3){
				playAnimation(Animations.ANIMATION_ANSWER_PHONE,FrameAnimation.ONE_TIME,false);
			}
		}
		// Returning true consumes the whole gesture for these views.
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ImageViewMainAppList:
			Intent intent = new Intent(MainActivity.this, AppList.class);
			intent.putExtra("CallBy", "Talking");
			startActivity(intent);
			break;
		case R.id.ImageViewMainOptions:
			startActivity(new Intent(MainActivity.this,UserPreferencesActivity.class));
			break;
		}
	}
	
	@Override
	public void onNavigationClick(boolean ad, int animation) {
		// Navigation passes ad=true before it launches the ad screen or a game, so sounds and
		// voice are stopped here and nothing new starts.
		if(ad){
			if(mediaPlayer.isPlaying()) mediaPlayer.stop();
	        soundPool.stop();
	        for (SoundBaseFx soundBaseFxTmp : soundBaseFX)
	        	soundBaseFxTmp.stop();
	        voice.stop();
	        return;
		}
		
		// Reached only for the two animation buttons on this screen when no ad is due; the dance
		// plays once, and its finish then starts the looping follow-up.
		switch (animation) {
		case Navigation.ANIMATION_DANCE:
			this.playAnimation(
	        		Animations.ANIMATION_DANCE[new Random().nextInt(Animations.ANIMATION_DANCE.length)],
	        		FrameAnimation.ONE_TIME,
	        		false
	        		);
			break;
		case Navigation.ANIMATION_RANDOM:
			this.playAnimation(
	        		Animations.ANIMATION_RANDOM[new Random().nextInt(Animations.ANIMATION_RANDOM.length)],
	        		FrameAnimation.ONE_TIME,
	        		false
	        		);
			break;

		default:
			break;
		}
	}
	
}
