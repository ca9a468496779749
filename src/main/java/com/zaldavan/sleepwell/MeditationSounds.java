/*
 * Plays a single track chosen by an index from the intent, with play/pause, stop, a replay toggle
 * and an elapsed-time display. loadSound creates and starts the player on the first play press. It
 * attaches a completion handler that restarts the track when replay is on, or otherwise marks
 * playback finished and shows an interstitial. A one-second timer adds to playTimeMillis only
 * while paused is false, and a ringing phone pauses the track. Back asks for confirmation while
 * the track plays; otherwise it stops, releases and exits.
 */
package com.zaldavan.sleepwell;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class MeditationSounds extends HomeActivity {

	private final String simpleName = this.getClass().getSimpleName();
	private boolean debugLogging = false;

	private ImageButton replayButton;
	private ImageButton playButton;
	private ImageButton stopButton;
	private String		soundTitle;
	private TextView	titleView;

	private MediaPlayer	player;
	/**
	 * playing is the play/pause toggle used by handleClick; paused only drives the clock.
	 */
	private boolean 	playing = false;
	private boolean 	replayEnabled = false;
	private TextView    playTimeView;
	private Timer       playTimeTimer;
	private TelephonyManager telephonyManager;

	LinearLayout adHolder;

	/**
	 * initScreen overwrites this from the intent extra, which defaults to 0.
	 */
	private int soundIndex = 1;
	/**
	 * paused is volatile because the timer thread reads it and updates playTimeMillis while the UI
	 * thread resets both.
	 */
	volatile boolean    paused = true;
	private String  	playTimeText;
	private volatile int  	playTimeMillis;
	private final int tickInterval = 1000;

	/**
	 * Nothing is loaded here; the track is created on the first play press. The clock timer starts
	 * now but counts nothing while paused is true.
	 */
	@Override protected void initScreen(Bundle savedInstanceState) {
		setContentView(R.layout.mediaplayer_screen);
		Intent intent = getIntent();
		soundTitle = intent.getStringExtra("com.zaldavan.sleepwell.SESSION_SOUND_TITLE");
		if(soundTitle != null && ! soundTitle.equals("")){
			titleView = (TextView)findViewById(R.id.media_title);
			titleView.setText(soundTitle);
		}
		playTimeView = (TextView)findViewById(R.id.text_view_playtime);
		paused = true;
		playTimeMillis = 0;

		soundIndex = intent.getIntExtra("com.zaldavan.sleepwell.SPEECH_ARRAY_INDEX", 0);
		replayButton = (ImageButton)findViewById(R.id.btn_replay);
		playButton = (ImageButton)findViewById(R.id.btn_play);
		stopButton = (ImageButton)findViewById(R.id.btn_stop);
		replayButton.setOnClickListener(this);
		playButton.setOnClickListener(this);
		stopButton.setOnClickListener(this);

		//Keep Screen On
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		startTimer();

		telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        telephonyManager.listen(phoneListener,PhoneStateListener.LISTEN_CALL_STATE);
        
        adHolder = (LinearLayout) findViewById(R.id.add_holder_ll);
		setContext(this);
		loadBanner(adHolder);
		loadInterstitial();
	}
	
	/**
	 * Only RINGING acts, pausing the track. Nothing resumes it when the call ends, so the user
	 * presses play again.
	 */
	final PhoneStateListener phoneListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
            	pauseSound();
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                break;
            default:
            	Log.d("PhoneStateListener", "Unknown phone state = "+state);
            }
        }
    };

	/**
	 * Indexes 0 to 9 select the track. Any other index, or a failed create, leaves player null, so
	 * the press plays nothing and later resumeSound calls fall back here again.
	 */
	private void loadSound(){
		try{
			// A loaded track is kept, so play after pause resumes it. Otherwise a new player is
			// created and started here.
			if(player == null){
				if(soundIndex == 0){
					player = MediaPlayer.create(this.getApplicationContext(), R.raw.introduction);
				}else if(soundIndex == 1){
					player = MediaPlayer.create(this.getApplicationContext(), R.raw.sufi);
				}else if(soundIndex == 2){
					player = MediaPlayer.create(this.getApplicationContext(), R.raw.breathing);
				}else if(soundIndex == 3){
					player = MediaPlayer.create(this.getApplicationContext(), R.raw.introduction);
				}else if(soundIndex == 4){
					player = MediaPlayer.create(this.getApplicationContext(), R.raw.om_plain);
				}else if(soundIndex == 5){
					player = MediaPlayer.create(this.getApplicationContext(), R.raw.om_padme);
				}else if(soundIndex == 6){
					player = MediaPlayer.create(this.getApplicationContext(), R.raw.dance);
				}else if(soundIndex == 7){
					player = MediaPlayer.create(this.getApplicationContext(), R.raw.wholeness);
				}else if(soundIndex == 8){
					player = MediaPlayer.create(this.getApplicationContext(), R.raw.celebration);
				}else if(soundIndex == 9){
					player = MediaPlayer.create(this.getApplicationContext(), R.raw.meltaway);
				}
				if(player != null){
					player.start();
					// The completion handler is attached after start, once for each newly created
					// player.
					player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							// With replay on, resumeSound calls start on the completed player,
							// which plays the track again from its beginning. It also sets paused
							// to false, so the clock keeps running.
							if(replayEnabled){
								resumeSound();
							}else{
								// Without replay, the clock resets and the toggle returns to play.
								// The next press keeps this player and calls start on it,
								// restarting the track from the beginning.
								paused = true;
								playTimeMillis = 0;
								playing = false;
								playButton.setBackgroundResource(R.drawable.btn_play);
								showInterstitial();
								loadInterstitial();
							}
						}
					});
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
                  
     }

	/**
	 * Falls back to loadSound when player is null. On the first press loadSound has already
	 * started the track, and start on a playing player keeps it playing.
	 */
	private void resumeSound(){
		paused = false;
		playButton.setBackgroundResource(R.drawable.btn_pause);
		try{
			player.start();
		}catch(Exception e){
			loadSound();
		}
	}

	/**
	 * Each step tolerates a null player or play button, since the phone listener can call this
	 * before any track is loaded.
	 */
	private void pauseSound(){
		paused = true;
		playing = false;
		try{
			player.pause();
		}catch(Exception e){

		}
		if(playButton != null){
			playButton.setBackgroundResource(R.drawable.btn_play);
		}
	}

	/**
	 * Resets the clock and toggles, and nulls player only after release succeeds, so the next play
	 * press creates a fresh player from the start.
	 */
	private void stopSound(){
    	if(playButton != null){
    		playButton.setBackgroundResource(R.drawable.btn_play);
    	}
    	paused = true;
    	playing = false;
    	playTimeMillis = 0;
    	try{
        	player.stop();
    	}catch(Exception e){

		}
    	try{
    		player.release();
    		player = null;
		}catch(Exception e){

		}
	}

	/**
	 * Ticks every 1000 ms until releaseResources cancels it. Formatting happens on the timer
	 * thread, and the text is set on the UI thread.
	 */
	private void startTimer(){
		playTimeTimer = new Timer();
		playTimeTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				if(!paused){
					playTimeMillis += tickInterval;
					if(playTimeView != null){
						updatePlayTimeText();
					}
				}
			}
		}, 0, tickInterval);
	}

	/**
	 * For example, 61,000 ms gives 1 minute with 1,000 ms left, so the text is "Playing Time :
	 * 01:01".
	 */
	private void updatePlayTimeText(){
		int minutes;
		int seconds;
		playTimeText = "Playing Time : ";
		int millis = playTimeMillis;
		if(millis >= (60*1000)){
			minutes = millis / (60*1000);
		}else{
			minutes = 0;
		}
		if(minutes < 10){
			playTimeText = playTimeText + "0" + minutes;
		}else{
			playTimeText = playTimeText + minutes;
		}
		int remainingMillis = millis - (minutes*60*1000);
		if(remainingMillis >= 1000){
			seconds = remainingMillis/1000;
		}else{
			seconds = 0;
		}
		if(seconds < 10){
			playTimeText = playTimeText + ":0" + seconds;
		}else{
			playTimeText = playTimeText + ":" + seconds;
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				playTimeView.setText(playTimeText);
				Log.d(simpleName, "------------- text = "+playTimeText);

			}
		});
	}

	/**
	 * Release all resources and dependencies
	 */
	private void releaseResources(){
		// Called after stopSound, which has already released the player.
		player = null;
    	replayButton = null;
    	playButton = null;
    	stopButton = null;
		if(playTimeTimer != null){
			try{
				playTimeTimer.cancel();
			}catch(Exception ex){
				ex.printStackTrace();
			}
			playTimeTimer = null;
		}
		// LISTEN_NONE unregisters phoneListener, so ringing no longer reaches pauseSound after
		// exit.
		telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		telephonyManager = null;
    	System.gc();
	}

	/**
	 * Play calls loadSound first, which creates and starts the track on the first press, then
	 * flips playing. On that first press playing is false, so resumeSound runs and sets the pause
	 * icon.
	 */
	@Override protected void handleClick(View view) {
		if (view.getId() == replayButton.getId()) {
			if(debugLogging){
				Log.d(simpleName, "btnReplay is pressed");
			}
			replayEnabled = ! replayEnabled;
			if(replayEnabled){
				replayButton.setBackgroundResource(R.drawable.btn_replay_active);
			}else{
				replayButton.setBackgroundResource(R.drawable.btn_replay);
			}
		}	else if (view.getId() == playButton.getId()) {
			loadSound();
			if(playing){
				playing = false;
				pauseSound();
			}else{
				playing = true;
				resumeSound();
			}
		} else if (view.getId() == stopButton.getId()) {
			if(debugLogging){
				Log.d(simpleName, "btnStop is pressed");
			}
			// Stop releases the player, then an interstitial is shown and the next one loaded.
			stopSound();
			showInterstitial();
			loadInterstitial();
		}
	}
	
	/**
	 * The dialog is non-cancelable, so only Yes or No closes it. Yes stops, releases and finishes;
	 * No keeps the track playing.
	 */
	public void showConfirmDialog() {
    	AlertDialog.Builder dialog = new AlertDialog.Builder(this);
    	dialog.setCancelable(false);
	    dialog.setTitle("Please Confirm!");
	    dialog.setMessage("Do you want to stop the sounds? \nPlease press home, if you want to play this sounds in background!");
	    dialog.setInverseBackgroundForced(true);
	    dialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int which) {
	    		stopSound();
	    		releaseResources();
	        	finish();
	        }
	    }); dialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int which) {
	            dialog.dismiss();
	        }
	    });
	    AlertDialog alert = dialog.create();
	    alert.show();
    }
	
	@Override
	public void onBackPressed() {
		try{
			// A null player throws and falls through to releasing and the default back behaviour.
			if(player.isPlaying()){
				// Leaving while the track plays needs confirmation. A paused or finished track
				// lets back stop, release and exit directly.
				showConfirmDialog();
			} else {
				stopSound();
				releaseResources();
				super.onBackPressed();
			}
		} catch (Exception ex){
			releaseResources();
			super.onBackPressed();
		}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
}
