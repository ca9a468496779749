/*
 * Robolectric tests for the two player screens, MeditationSession (speech clips over a background
 * track) and MeditationSounds (a single track). Before each test every media source is given a
 * 3000 ms length, each MediaPlayer the app creates is recorded, and uncaught throws from any
 * thread are collected; after each test the handler is restored and any collected throw fails the
 * test. Players are found again by their source: speech clips by raw-resource URI, tracks by
 * resource id. The app's timers run on real time, so the tests use Thread.sleep for those, and
 * idle or idleFor on the main looper for playback completion and posted UI updates.
 */
package com.zaldavan.sleepwell;

import static com.zaldavan.sleepwell.HomeTest.answer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class PlayersTest {

    /**
     * Every source reports this length, so finishClip's CLIP_MS + 100 always runs past the end of
     * a clip.
     */
    private static final int CLIP_MS = 3000;
    /**
     * Speech clips are loaded from URIs with this prefix; clip() compares against it plus the clip
     * name.
     */
    private static final String RAW = "android.resource://com.zaldavan.sleepwell/raw/";

    /** Every MediaPlayer the app makes, in order; the host needs media info for each source. */
    private final List<MediaPlayer> players = new CopyOnWriteArrayList<>();
    /** What the app's timer threads throw; on a device each would crash the app. */
    private final List<Throwable> uncaught = new CopyOnWriteArrayList<>();
    private final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();

    @Before
    public void mediaInfo() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(CLIP_MS, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Thread.setDefaultUncaughtExceptionHandler((thread, thrown) -> uncaught.add(thrown));
    }

    @After
    public void noThreadFailed() {
        // The handler is restored before the assertion, so a failure here cannot leave the
        // collecting handler installed for later tests.
        Thread.setDefaultUncaughtExceptionHandler(handler);
        assertEquals(List.of(), uncaught);
    }

    private static <T extends Activity> T open(Class<T> player, int index, String title) {
        // The intent names no component; buildActivity supplies the activity class. The extras use
        // the keys a list row tap sends.
        Intent intent = new Intent()
                .putExtra("com.zaldavan.sleepwell.SPEECH_ARRAY_INDEX", index)
                .putExtra("com.zaldavan.sleepwell.SESSION_SOUND_TITLE", title);
        return Robolectric.buildActivity(player, intent).setup().get();
    }

    private static void press(Activity activity, int button) {
        activity.findViewById(button).performClick();
    }

    private static int background(Activity activity, int button) {
        // Returns the drawable resource the button's background was created from, so states can be
        // compared with R.drawable ids.
        return shadowOf(activity.findViewById(button).getBackground()).getCreatedFromResId();
    }

    private static String playTime(Activity activity) {
        // Idling first lets posted play-time updates reach the TextView before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) activity.findViewById(R.id.text_view_playtime)).getText().toString();
    }

    /** Lets the host's clock run to the end of the playing clips. */
    private static void finishClip() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CLIP_MS + 100));
    }

    /** The latest player of this speech clip. */
    private MediaPlayer clip(String name) {
        // The last match wins, so after a restart this returns the newest player of the clip; it
        // returns null if none was ever created.
        MediaPlayer found = null;
        for (MediaPlayer player : players) {
            if ((RAW + name).equals(String.valueOf(shadowOf(player).getSourceUri()))) {
                found = player;
            }
        }
        return found;
    }

    /** The latest player of a raw track, the one the player screen holds now. */
    private MediaPlayer track() {
        MediaPlayer found = null;
        for (MediaPlayer player : players) {
            // Clips set by URI report a source resource id of 0, so a nonzero id picks out tracks
            // only.
            if (shadowOf(player).getSourceResId() != 0) {
                found = player;
            }
        }
        return found;
    }

    private static State state(MediaPlayer player) {
        return shadowOf(player).getState();
    }

    private static void ringingCall(Activity activity) {
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // Setting the call state to ringing reaches the app's phone-state listener, which pauses
        // playback.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
    }

    /** Back while playing asks first; its Yes stops and closes the player. */
    private static void backConfirms(Activity activity) {
        activity.onBackPressed();
        assertEquals("Please Confirm!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sessionPlaysPausesResumesAndStops() throws Exception {
        // Index 2 selects the breathing session: the speech clip breathing_1 over the looping
        // R.raw.breathing track.
        MeditationSession session = open(MeditationSession.class, 2, "Breathing Meditation");
        assertEquals("Breathing Meditation", ((TextView) session.findViewById(R.id.media_title)).getText());

        press(session, R.id.btn_play);
        MediaPlayer speech = clip("breathing_1");
        MediaPlayer background = track();
        assertEquals(R.raw.breathing, shadowOf(track()).getSourceResId());
        assertTrue(track().isLooping());
        assertTrue(track().isPlaying() && speech.isPlaying());
        assertEquals(R.drawable.btn_pause, background(session, R.id.btn_play));
        Thread.sleep(1500);
        // After 1.5 s the track's volume has been lowered to 0.23 under the speech.
        assertEquals(0.23f, shadowOf(track()).getLeftVolume(), 0.001);
        // The pattern allows one or two seconds, to absorb timer timing.
        assertTrue(playTime(session).matches("Playing Time : 00:0[12]"));

        // One press pauses both players and swaps in the play icon; the shown time then stays
        // frozen while paused.
        press(session, R.id.btn_play);
        assertEquals(State.PAUSED, state(track()));
        assertEquals(State.PAUSED, state(speech));
        assertEquals(R.drawable.btn_play, background(session, R.id.btn_play));
        String pausedAt = playTime(session);
        Thread.sleep(1500);
        assertEquals(pausedAt, playTime(session));

        press(session, R.id.btn_play);
        // Resume must reuse the same track player rather than create a new one.
        assertTrue(track() == background && background.isPlaying() && speech.isPlaying());

        // Stop releases both players, and the next play creates a new breathing_1 player.
        press(session, R.id.btn_stop);
        assertEquals(State.END, state(speech));
        assertEquals(State.END, state(track()));
        press(session, R.id.btn_play);
        assertTrue(clip("breathing_1") != speech && clip("breathing_1").isPlaying());
    }

    @Test
    public void sessionPausesOnARingingCallAndAsksBeforeBack() {
        // Index 0 is the Introduction session, whose first clip is intro_1.
        MeditationSession session = open(MeditationSession.class, 0, "Introduction");
        press(session, R.id.btn_play);
        ringingCall(session);
        assertEquals(State.PAUSED, state(track()));
        assertEquals(State.PAUSED, state(clip("intro_1")));

        // Playback is resumed first because Back only asks for confirmation while playing.
        press(session, R.id.btn_play);
        backConfirms(session);
        assertEquals(State.END, state(track()));
        assertEquals(State.END, state(clip("intro_1")));
    }

    @Test
    public void backWhilePausedReleasesThePlayers() {
        MeditationSession session = open(MeditationSession.class, 0, "Introduction");
        press(session, R.id.btn_play);
        press(session, R.id.btn_play);
        // When paused, Back finishes at once with no dialog and still releases both players.
        session.onBackPressed();
        assertTrue(session.isFinishing());
        assertEquals(State.END, state(track()));
        assertEquals(State.END, state(clip("intro_1")));

        MeditationSounds sounds = open(MeditationSounds.class, 1, "Sufi");
        press(sounds, R.id.btn_play);
        press(sounds, R.id.btn_play);
        sounds.onBackPressed();
        assertTrue(sounds.isFinishing());
        assertEquals(State.END, state(track()));
    }

    @Test
    public void stopDuringTheFadeEndsIt() throws Exception {
        MeditationSession session = open(MeditationSession.class, 5, "Forgiveness Meditation");
        press(session, R.id.btn_play);
        finishClip();
        press(session, R.id.btn_stop);
        Thread.sleep(500);
    }

    @Test
    public void lastClipEndsTheSessionWithoutReplay() throws Exception {
        MeditationSession session = open(MeditationSession.class, 5, "Forgiveness Meditation");
        press(session, R.id.btn_play);
        finishClip();
        // Index 5 (Forgiveness) has the clips forgiveness_1 and forgiveness_2. Three seconds after
        // the first clip ends, the track is back at full volume and the second clip has not yet
        // been created, so the gap before it is longer than 3 s.
        assertEquals(State.END, state(clip("forgiveness_1")));
        Thread.sleep(3000);
        assertEquals(1f, shadowOf(track()).getLeftVolume(), 0.001);
        assertEquals(null, clip("forgiveness_2"));

        // Pausing in the gap drops the timer, and play goes straight on to the next clip.
        press(session, R.id.btn_play);
        press(session, R.id.btn_play);
        assertTrue(clip("forgiveness_2").isPlaying());
        finishClip();
        assertEquals(R.drawable.btn_play, background(session, R.id.btn_play));
        // forgiveness_2 is the last clip; with replay off, its end leaves the play icon and the
        // track paused.
        assertEquals(State.PAUSED, state(track()));
    }

    @Test
    public void nextClipFollowsAfterTheGapAndReplayStartsAgain() throws Exception {
        MeditationSession session = open(MeditationSession.class, 7, "Sufi Meditation");
        // Replay is switched on before play; its button shows the active icon.
        press(session, R.id.btn_replay);
        assertEquals(R.drawable.btn_replay_active, background(session, R.id.btn_replay));
        press(session, R.id.btn_play);
        MediaPlayer first = clip("sufi_1");
        // Index 7 (Sufi) plays over R.raw.dance.
        assertEquals(R.raw.dance, shadowOf(track()).getSourceResId());
        finishClip();
        // 21 s after sufi_1 ends, sufi_2 is playing, so the gap between clips is at most that
        // long.
        Thread.sleep(21000);
        assertTrue(clip("sufi_2").isPlaying());

        finishClip();
        Thread.sleep(21000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.btn_pause, background(session, R.id.btn_play));
        // With replay on, after the last clip and the same gap, a new sufi_1 player starts, the
        // track keeps playing and the button still shows pause.
        assertTrue(clip("sufi_1") != first && clip("sufi_1").isPlaying());
        assertTrue(track().isPlaying());
    }

    @Test
    public void playTimeShowsMinutesPastOneMinute() throws Exception {
        MeditationSession session = open(MeditationSession.class, 0, "Introduction");
        // Sets the private playTimeMillis to 61000 by reflection; if the field is renamed or its
        // type changes, this test breaks.
        java.lang.reflect.Field millis = MeditationSession.class.getDeclaredField("playTimeMillis");
        millis.setAccessible(true);
        millis.setInt(session, 61000);
        press(session, R.id.btn_play);
        Thread.sleep(1500);
        // 61 s plus about 1.5 s gives 01:02, or 01:03 with timer delay, so the display reads
        // minutes:seconds and continues from the stored count.
        assertTrue(playTime(session).matches("Playing Time : 01:0[23]"));
    }

    @Test
    public void soundPlaysPausesResumesAndStops() throws Exception {
        // Index 9 (Melt Away) plays R.raw.meltaway with no speech clip.
        MeditationSounds sounds = open(MeditationSounds.class, 9, "Melt Away");
        assertEquals("Melt Away", ((TextView) sounds.findViewById(R.id.media_title)).getText());
        press(sounds, R.id.btn_play);
        MediaPlayer track = track();
        assertEquals(R.raw.meltaway, shadowOf(track).getSourceResId());
        assertTrue(track().isPlaying());
        assertEquals(R.drawable.btn_pause, background(sounds, R.id.btn_play));
        Thread.sleep(1500);
        assertTrue(playTime(sounds).matches("Playing Time : 00:0[12]"));

        press(sounds, R.id.btn_play);
        assertEquals(State.PAUSED, state(track()));
        String pausedAt = playTime(sounds);
        Thread.sleep(1500);
        assertEquals(pausedAt, playTime(sounds));
        press(sounds, R.id.btn_play);
        // Resume must continue the same track player.
        assertTrue(track() == track && track.isPlaying());

        press(sounds, R.id.btn_stop);
        assertEquals(State.END, state(track()));
        assertEquals(R.drawable.btn_play, background(sounds, R.id.btn_play));
    }

    @Test
    public void soundEndResetsOrReplays() {
        MeditationSounds sounds = open(MeditationSounds.class, 7, "Wholeness");
        press(sounds, R.id.btn_play);
        finishClip();
        // With replay off, the end of the track stops playback and resets the button to play.
        assertFalse(track().isPlaying());
        assertEquals(R.drawable.btn_play, background(sounds, R.id.btn_play));

        // With replay on, the track starts again at its end and the button keeps showing pause.
        press(sounds, R.id.btn_replay);
        press(sounds, R.id.btn_play);
        finishClip();
        assertTrue(track().isPlaying());
        assertEquals(R.drawable.btn_pause, background(sounds, R.id.btn_play));
    }

    @Test
    public void soundPausesOnARingingCallAndAsksBeforeBack() {
        MeditationSounds sounds = open(MeditationSounds.class, 1, "Sufi");
        press(sounds, R.id.btn_play);
        // A ringing call pauses the track and swaps in the play icon.
        ringingCall(sounds);
        assertEquals(State.PAUSED, state(track()));
        assertEquals(R.drawable.btn_play, background(sounds, R.id.btn_play));

        press(sounds, R.id.btn_play);
        backConfirms(sounds);
        assertEquals(State.END, state(track()));
    }
}
