/*
 * Plays a guided session made of a looping background track and a sequence of spoken lines. The
 * speechArrayIndex extra selects both the line array and the track. playSpeech starts each line
 * and fades the loop down to minVolume. onCompletion fades it back up and schedules the next line
 * after a 20 second gap. After the last line the index wraps to 0, and the sequence either replays
 * after the same gap or stops. A one-second timer advances the on-screen clock while paused is
 * false, and a ringing phone pauses everything.
 */
package com.zaldavan.sleepwell;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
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

public class MeditationSession extends HomeActivity implements MediaPlayer.OnCompletionListener {

    private final String simpleName = this.getClass().getSimpleName();
    private boolean debugLogging = false;

    private ImageButton replayButton;
    private ImageButton playButton;
    private ImageButton stopButton;

    private MediaPlayer	speechPlayer;
    private MediaPlayer	soundPlayer;
    private String[]	speechLines;
    /**
     * Position of the current or next line in speechLines. onCompletion advances it, the delayed
     * task reads it again when it runs, and stopSpeech and the end of the sequence reset it to 0.
     */
    private int 		speechIndex = 0;
    /**
     * These Timers are cancelled rather than reused, because a cancelled java.util.Timer accepts
     * no more tasks. A new Timer is created each time a delay or fade starts.
     */
    private Timer 		speechTimer;
    private Timer 		fadeTimer;
    private String		soundTitle;
    private TextView	titleView;

    /**
     * Floor for the background volume while a line is spoken. fadeOut stops at this value and
     * fadeIn rises from it.
     */
    private final float minVolume = 0.23f;
    /**
     * Silence between lines, and before a replay, in seconds. It is multiplied by 1000 for
     * Timer.schedule, giving 20,000 ms.
     */
    private final int pauseSeconds = 20;
    /**
     * speechPlaying is the play/pause toggle, and it also decides whether playSpeech starts a
     * freshly prepared line. paused only drives the play-time clock.
     */
    private boolean		speechPlaying = false;
    private boolean 	replayEnabled = false;

    /**
     * initScreen overwrites this with the intent extra, which defaults to 0 when absent.
     */
    private int speechArrayIndex = 1;

    /**
     * paused is volatile because the play-time timer thread reads it and writes playTimeMillis
     * while the UI thread changes both.
     */
    volatile boolean    paused = true;
    private TextView    playTimeView;
    private Timer       playTimeTimer;
    private String  	playTimeText;
    private volatile int  	playTimeMillis;
    private final int tickInterval = 1000;
    private TelephonyManager telephonyManager;

    LinearLayout adHolder;

    /**
     * Builds a raw-resource URI from the package name and a line name, prepares it synchronously,
     * and starts it only while speechPlaying is true. It is reached from resumeSpeech and from the
     * speechTimer thread. A failure here is only logged, and since no completion callback follows,
     * no later line is scheduled.
     */
    private void playSpeech(String speechName){
        Uri myUri = Uri.parse("android.resource://com.zaldavan.sleepwell/raw/" + speechName);
        Log.d(simpleName, "--- "+speechName);
        try {
            speechPlayer = new MediaPlayer();
            speechPlayer.setDataSource(getApplicationContext(), myUri);
            speechPlayer.prepare();
            speechPlayer.setOnCompletionListener(this);
            Log.d(simpleName, "startSpeech : isPlayingSpeech = "+speechPlaying);
            if(speechPlaying){
                speechPlayer.start();
            }

            // fadeOut runs every 100 ms and lowers the loop by 0.08. From 1.0 it takes ten steps
            // to reach 0.20, and the next tick clamps to 0.23 and cancels. From the initial volume
            // of 0, the first tick clamps straight to 0.23.
            fadeTimer  = new Timer();
            fadeTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    fadeOut();
                }
            }, 0, 100);

        } catch (Exception e) {
            Log.d(simpleName, "ERROR in preparation "+e);
            e.printStackTrace();
        }
    }

    /**
     * Indexes 0 to 7 pick an array of line names. Any other index leaves speechLines null, and
     * handleClick then skips speech entirely.
     */
    private void loadSpeechLines(){
        if(speechArrayIndex == 0){
            speechLines = getResources().getStringArray(R.array.speech_introduction);
        }else if(speechArrayIndex == 1){
            speechLines = getResources().getStringArray(R.array.speech_basic);
        }else if(speechArrayIndex == 2){
            speechLines = getResources().getStringArray(R.array.speech_breathing);
        }else if(speechArrayIndex == 3){
            speechLines = getResources().getStringArray(R.array.speech_dance);
        }else if(speechArrayIndex == 4){
            speechLines = getResources().getStringArray(R.array.speech_om_plain);
        }else if(speechArrayIndex == 5){
            speechLines = getResources().getStringArray(R.array.speech_forgiveness);
        }else if(speechArrayIndex == 6){
            speechLines = getResources().getStringArray(R.array.speech_om_padme);
        }else if(speechArrayIndex == 7){
            speechLines = getResources().getStringArray(R.array.speech_sufi);
        }
    }

    private void playSound(){
        try{
            // A loaded player is reused, so repeated play clicks do not start a second loop and
            // play after pause resumes it.
            if(soundPlayer == null){
                // Indexes 0 to 7 select the looping track. Any other index, or a failed create,
                // leaves soundPlayer null, so nothing starts.
                if(speechArrayIndex == 0){
                    soundPlayer = MediaPlayer.create(this.getApplicationContext(), R.raw.introduction);
                }else if(speechArrayIndex == 1){
                    soundPlayer = MediaPlayer.create(this.getApplicationContext(), R.raw.sufi);
                }else if(speechArrayIndex == 2){
                    soundPlayer = MediaPlayer.create(this.getApplicationContext(), R.raw.breathing);
                }else if(speechArrayIndex == 3){
                    soundPlayer = MediaPlayer.create(this.getApplicationContext(), R.raw.introduction);
                }else if(speechArrayIndex == 4){
                    soundPlayer = MediaPlayer.create(this.getApplicationContext(), R.raw.om_plain);
                }else if(speechArrayIndex == 5){
                    soundPlayer = MediaPlayer.create(this.getApplicationContext(), R.raw.om_padme);
                }else if(speechArrayIndex == 6){
                    soundPlayer = MediaPlayer.create(this.getApplicationContext(), R.raw.sufi);
                }else if(speechArrayIndex == 7){
                    soundPlayer = MediaPlayer.create(this.getApplicationContext(), R.raw.dance);
                }
                if(soundPlayer != null){
                    soundPlayer.setLooping(true);
                    soundPlayer.start();
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    private float volume;
    private int		fadeCounter = 0;
    final long fadeIntervalMs = 200;
    /**
     * Runs on fadeTimer every fadeIntervalMs (200 ms) after a line ends, adding 0.08 per tick.
     * From 0.23 the volume passes 1 after ten ticks, and the following tick clamps it to 1 and
     * cancels the timer, about two seconds in all.
     */
    private void fadeIn(){
        if(volume >= 1){
            fadeTimer.cancel();
            volume = 1;
        }else {
            volume = (float) (volume + 0.08);
        }
        soundPlayer.setVolume(volume, volume);

    }
    private void fadeOut(){
        if(volume <= minVolume){
            fadeTimer.cancel();
            volume = minVolume;
        }else {
            volume = (float) (volume - 0.08);
        }
        soundPlayer.setVolume(volume, volume);
    }

    /**
     * Cancelling speechTimer drops a pending next line. If the pause falls in the gap,
     * resumeSpeech later finds speechPlayer null and plays the next line at once. Each step has
     * its own try, so a missing timer or player does not skip the rest.
     */
    private void pauseSession(){
        paused = true;
        speechPlaying = false;
        if(playButton != null){
            playButton.setBackgroundResource(R.drawable.btn_play);
        }
        try{
            speechTimer.cancel();
        }catch(Exception e){

        }
        try{
            speechPlayer.pause();
        }catch(Exception e){

        }
    }

    /**
     * Resumes a paused line with start. When speechPlayer is null (first play, after stopSpeech,
     * or between lines) the call throws, and the catch plays speechLines[speechIndex] instead.
     * playButton is used outside any try here, so it must still be set.
     */
    private void resumeSpeech(){
        paused = false;
        playButton.setBackgroundResource(R.drawable.btn_pause);
        try{
            speechPlayer.start();
        }catch(Exception e){
            playSpeech(speechLines[speechIndex]);
            Log.d(simpleName, "catch of resumeSpeech");
        }
    }

    /**
     * Unlike pauseSession, this releases the player and resets speechIndex and the clock. The next
     * play therefore starts from the first line at 00:00.
     */
    private void stopSpeech(){
        paused = true;
        playTimeMillis = 0;
        try{
            speechTimer.cancel();
        }catch(Exception e){

        }
        try{
            speechPlayer.stop();
            speechPlayer.release();
        }catch(Exception e){
            e.printStackTrace();
        }
        speechPlayer = null;
        speechPlaying = false;
        speechIndex = 0;
        if(playButton != null){
            playButton.setBackgroundResource(R.drawable.btn_play);
        }
    }
    /**
     * Cancelling fadeTimer first leaves the loop at its current volume before it is paused.
     */
    private void pauseSound(){
        try{
            fadeTimer.cancel();
        }catch(Exception e){

        }
        try{
            soundPlayer.pause();
        }catch(Exception e){

        }
    }
    /**
     * soundPlayer is nulled only after a successful release, so the next playSound creates a new
     * player from the start of the track.
     */
    private void stopSound(){
        if(playButton != null){
            playButton.setBackgroundResource(R.drawable.btn_play);
        }
        try{
            fadeTimer.cancel();
        }catch(Exception e){

        }
        try{
            soundPlayer.stop();
        }catch(Exception e){

        }
        try{
            soundPlayer.release();
            soundPlayer = null;
        }catch(Exception e){

        }

    }

    /**
     * Calls start on the existing loop. If soundPlayer is null, the exception falls back to
     * playSound, which creates and starts one.
     */
    private void resumeSound(){
        try{
            soundPlayer.start();
        }catch(Exception e){
            playSound();
        }
    }

    /**
     * Ticks every second from creation until releaseResources cancels it, but adds to
     * playTimeMillis only while paused is false. The text is formatted on the timer thread and set
     * on the UI thread.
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
     * Formats playTimeMillis as zero-padded minutes and seconds. For example, 125,000 ms gives 2
     * minutes with 5,000 ms left, so the text is "Playing Time : 02:05". Minutes above 99 print
     * with three digits.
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
        // Called after stopSound and stopSpeech have already stopped the players. Here only
        // references are dropped, timers cancelled and the call listener removed.
        replayButton = null;
        playButton = null;
        stopButton = null;
        soundPlayer = null;
        speechPlayer = null;
        speechLines = null;
        if(speechTimer != null){
            speechTimer.cancel();
            speechTimer = null;
        }
        if(fadeTimer != null){
            fadeTimer.cancel();
            fadeTimer = null;
        }
        soundTitle = null;
        titleView = null;
        if(playTimeTimer != null){
            try{
                playTimeTimer.cancel();
            }catch(Exception ex){
                ex.printStackTrace();
            }
            playTimeTimer = null;
        }
        // LISTEN_NONE unregisters phoneListener, so call-state callbacks no longer reach this
        // activity; the manager reference is then dropped.
        telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        telephonyManager = null;
        System.gc();
    }

    /**
     * Nothing plays here; playback waits for the play button. The clock timer starts now but adds
     * nothing while paused is true.
     */
    @Override protected void initScreen(Bundle savedInstanceState) {
        setContentView(R.layout.mediaplayer_screen);

        playTimeView = (TextView)findViewById(R.id.text_view_playtime);
        replayButton = (ImageButton)findViewById(R.id.btn_replay);
        playButton = (ImageButton)findViewById(R.id.btn_play);
        stopButton = (ImageButton)findViewById(R.id.btn_stop);
        replayButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);

        speechPlaying = false;
        paused = true;
        playTimeMillis = 0;

        Intent intent = getIntent();
        speechArrayIndex = intent.getIntExtra("com.zaldavan.sleepwell.SPEECH_ARRAY_INDEX", 0);
        soundTitle = intent.getStringExtra("com.zaldavan.sleepwell.SESSION_SOUND_TITLE");
        // The title view is filled only for a non-empty title; otherwise the layout's own text
        // stays.
        if(soundTitle != null && ! soundTitle.equals("")){
            titleView = (TextView)findViewById(R.id.media_title);
            titleView.setText(soundTitle);
        }
        loadSpeechLines();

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
     * Only RINGING acts, pausing both speech and loop. Neither OFFHOOK nor IDLE resumes them, so
     * after a call playback waits for the play button.
     */
    final PhoneStateListener phoneListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    pauseSession();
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
    
    @Override protected void handleClick(View view) {
        if (view.getId() == replayButton.getId()) {
            if(debugLogging){
                Log.d(simpleName, "btnReplay is pressed");
            }
            // Replay only flips a flag, which onCompletion reads when the last line finishes.
            replayEnabled = ! replayEnabled;
            if(replayEnabled){
                replayButton.setBackgroundResource(R.drawable.btn_replay_active);
            }else{
                replayButton.setBackgroundResource(R.drawable.btn_replay);
            }
        }	else if (view.getId() == playButton.getId()) {
            if(debugLogging){
                Log.d(simpleName, "btnPlay is pressed");
            }
            // playSound runs on every press. It starts the loop on the first press and does
            // nothing once a player is loaded. The toggle below then pauses or resumes speech and
            // loop together. With no lines loaded, a press only starts the loop.
            playSound();
            if(speechLines != null && speechLines.length > 0){
                if(speechPlaying){
                    speechPlaying = false;
                    pauseSession();
                    pauseSound();
                }else{
                    speechPlaying = true;
                    resumeSpeech();
                    resumeSound();
                }
            }
        } else if (view.getId() == stopButton.getId()) {
            if(debugLogging){
                Log.d(simpleName, "btnStop is pressed");
            }
            // Stop ends speech and loop, then shows an interstitial and loads the next one.
            stopSpeech();
            stopSound();
            showInterstitial();
            loadInterstitial();
        }
    }

    /**
     * The dialog is non-cancelable, so only Yes or No closes it. Yes stops and releases everything
     * and finishes the activity; No leaves playback running.
     */
    public void showConfirmDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setCancelable(false);
        dialog.setTitle("Please Confirm!");
        dialog.setMessage("Do you want to stop the session? \nPlease press home, if you want to play this session in background!");
        dialog.setInverseBackgroundForced(true);
        dialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                stopSound();
                stopSpeech();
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

    /**
     * call Confirmation Dialog
     */
    @Override public void onBackPressed() {
        try{
            // A null soundPlayer throws here and falls back to releasing and the default back
            // behaviour.
            if(soundPlayer.isPlaying()){
                // Leaving while the loop plays needs confirmation. A paused or stopped loop lets
                // back stop, release and exit directly.
                showConfirmDialog();
            } else {
                stopSound();
                stopSpeech();
                releaseResources();
                super.onBackPressed();
            }
        } catch (Exception ex){
            releaseResources();
            super.onBackPressed();
        }

    }

    /**
     * Releases the finished line's player, advances speechIndex and starts raising the loop with
     * fadeIn. If lines remain, the next one plays after pauseSeconds. At the end the index wraps
     * to 0; with replay on the sequence restarts after the same gap, otherwise the session is
     * marked stopped and an interstitial is shown.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        try{
            speechPlayer.release();
        }catch(Exception e){
            e.printStackTrace();
        }
        speechPlayer = null;
        speechIndex = speechIndex + 1;

        // volume is reset to minVolume, so the rise starts from the faded level even if fadeOut
        // had not reached it.
        fadeCounter = 0;
        volume = minVolume;
        fadeTimer  = new Timer();
        fadeTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                fadeIn();
            }
        }, 0, fadeIntervalMs);

        // With 5 lines, completing index 4 makes speechIndex 5, which fails this check and takes
        // the end-of-sequence branch.
        if(speechIndex < speechLines.length){
            speechTimer = new Timer();
            speechTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // speechIndex is read when the task runs, 20 seconds later, not when it is
                    // scheduled.
                    playSpeech(speechLines[speechIndex]);
                }
            }, pauseSeconds * 1000);
        }else {
            speechIndex = 0;
            if(replayEnabled){
                // speechPlaying is set so that playSpeech, reached through resumeSpeech's
                // fallback, starts the first line immediately.
                speechPlaying = true;
                speechTimer = new Timer();
                speechTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // resumeSpeech changes the play button, so it runs on the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                resumeSpeech();
                                resumeSound();
                            }
                        });
                    }
                }, pauseSeconds * 1000);
            }else{
                // The loop is paused rather than stopped, so the next play press resumes the same
                // player. The clock resets to zero.
                paused = true;
                playTimeMillis = 0;
                speechPlaying = false;
                pauseSound();
                playButton.setBackgroundResource(R.drawable.btn_play);
                showInterstitial();
                loadInterstitial();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
