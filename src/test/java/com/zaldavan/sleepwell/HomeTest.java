/*
 * Robolectric tests that drive Home the way a user would and read back its shared preferences,
 * started activities, dialogs, ringer mode and alarms. Each test launches Home with launch(),
 * which runs the full create-to-resume sequence, so the launch count and the launch prompts are
 * settled before the test's first line after it. The launch prompts depend on an "ExecutionCount"
 * value and four flags stored in the "Home" preferences, and the count only moves while a network
 * is connected. The static helpers launch, prefs, press, answer and nextStarted are also imported
 * by ListsTest and RemindersTest, and answer by PlayersTest.
 */
package com.zaldavan.sleepwell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * The package restriction keeps intent resolution to this app's own activities.
     */
    static final Intent MAIN = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage("com.zaldavan.sleepwell");

    /**
     * setup() moves the activity through create, start and resume and makes it visible, so
     * everything Home does on launch has already happened when this returns.
     */
    static ActivityController<Home> launch() {
        return Robolectric.buildActivity(Home.class, MAIN).setup();
    }

    /**
     * This is the same preferences file Home keeps its launch count and prompt flags in, so tests
     * can seed it before a launch and check it afterwards.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("Home", Context.MODE_PRIVATE);
    }

    /** Presses the view that shows this text, as a user would. */
    static void press(Activity activity, String text) {
        // findViewsWithText matches TextViews whose text contains the given string, ignoring case,
        // and collects them in view-tree order.
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // The first match is clicked; if no view shows the text, get(0) throws and the test fails
        // there.
        found.get(0).performClick();
    }

    static void answer(int button) {
        // Clicks one button (BUTTON_POSITIVE or BUTTON_NEGATIVE) on the most recently shown alert
        // dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling the main looper runs the work the click posted, such as dismissal and any
        // activity start, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent nextStarted() {
        // Takes the next started activity intent off the application's queue, so two calls return
        // two different starts, and null means nothing was started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Lists the titles of every dialog shown since the last ShadowDialog.reset(), in the order
     * they were shown; every one is cast to AlertDialog.
     */
    private static List<String> promptTitles() {
        List<String> titles = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            titles.add(shadowOf((AlertDialog) dialog).getTitle().toString());
        }
        return titles;
    }

    private static List<String> promptsAtLaunch(int count, String... flags) {
        // Seeds count - 1 because an online launch adds one before choosing its prompts:
        // promptsAtLaunch(21) stores 20, Home counts to 21 and decides at 21. clear() drops flags
        // left over from an earlier call in the same test.
        SharedPreferences.Editor editor = prefs().edit().clear().putInt("ExecutionCount", count - 1);
        for (String flag : flags) {
            editor.putBoolean(flag, true);
        }
        editor.commit();
        // Resetting the shown-dialog list means only this launch's prompts are returned.
        ShadowDialog.reset();
        launch();
        return promptTitles();
    }

    @Test
    public void launcherOpensHomeWithItsButtonsAndBanner() throws Exception {
        String name = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(MAIN, 0).get(0).activityInfo.name;
        // Home must be the first activity that resolves for the launcher intent.
        assertEquals(Home.class.getName(), name);

        Home home = launch().get();
        assertEquals("Meditation Sessions",
                ((TextView) home.findViewById(R.id.btn_meditation_sessions)).getText().toString());
        assertEquals("Meditation Sounds",
                ((TextView) home.findViewById(R.id.btn_meditation_sound)).getText().toString());
        // The banner holder must contain exactly one child, and it must be an AdView.
        LinearLayout holder = home.findViewById(R.id.add_holder_ll);
        assertEquals(1, holder.getChildCount());
        assertTrue(holder.getChildAt(0) instanceof AdView);
    }

    @Test
    public void eachPromptShowsPastItsCountUntilItsOwnFlagIsSaved() {
        assertEquals(List.of("Request!", "Like us on Facebook!", "Set Reminders!", "Please Share!"),
                promptsAtLaunch(21));
        assertEquals(21, prefs().getInt("ExecutionCount", 0));
        // Each saved flag hides only its own prompt, and the order of the remaining prompts is
        // unchanged.
        assertEquals(List.of("Like us on Facebook!", "Please Share!"),
                promptsAtLaunch(21, "isRated", "isReminderTrue"));
        assertEquals(List.of("Request!", "Set Reminders!"),
                promptsAtLaunch(21, "isFBLiked", "isShared"));
    }

    @Test
    public void thresholdsAreStrict() {
        // At 7 nothing shows, and at 8 only the rating prompt does, so its count must be above 7
        // and the other three prompts need a higher count.
        assertEquals(List.of(), promptsAtLaunch(7));
        assertEquals(List.of("Request!"), promptsAtLaunch(8));
    }

    @Test
    public void offlineLaunchCountsNothingAndPromptsNothing() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Types 0 and 1 are TYPE_MOBILE and TYPE_WIFI, so both networks report disconnected.
        for (int type = 0; type < 2; type++) {
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
        // A count of 30 is past every threshold seen above, so both the unchanged count and the
        // empty prompt list show that an offline launch skips counting and prompting altogether.
        prefs().edit().putInt("ExecutionCount", 30).commit();
        launch();
        assertEquals(30, prefs().getInt("ExecutionCount", 0));
        assertEquals(List.of(), promptTitles());
    }

    @Test
    public void wifiOnlyLaunchCounts() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Mobile has no network info and Wi-Fi is connected: one connected network is enough for a
        // fresh install's count to go from absent (read as 0) to 1.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        launch();
        assertEquals(1, prefs().getInt("ExecutionCount", 0));
    }

    @Test
    public void rateYesOpensTheStoreAndNoLoadsTheInterstitial() {
        // A count of 8 shows only the rating prompt, so the latest alert dialog is that prompt.
        promptsAtLaunch(8);
        answer(AlertDialog.BUTTON_POSITIVE);
        Intent store = nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.zaldavan.sleepwell", store.getDataString());
        assertTrue(prefs().getBoolean("isRated", false));

        // Clearing isRated lets the rating prompt show again on the second launch, where No is
        // answered.
        prefs().edit().putBoolean("isRated", false).commit();
        Home home = launch().get();
        answer(AlertDialog.BUTTON_NEGATIVE);
        // After No, an interstitial ad exists and no activity has been started.
        assertNotNull(home.interstitialAd);
        assertNull(nextStarted());
    }

    @Test
    public void facebookFromTheBarOpensThePage() {
        Home home = launch().get();
        // Presses the bar button labelled Facebook; that opens a prompt whose Yes both opens the
        // page and saves isFBLiked.
        press(home, "Facebook");
        answer(AlertDialog.BUTTON_POSITIVE);
        Intent page = nextStarted();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://www.facebook.com/SamplePublisherPage", page.getDataString());
        assertTrue(prefs().getBoolean("isFBLiked", false));
    }

    @Test
    public void shareFromTheBarOpensAChooser() {
        Home home = launch().get();
        press(home, "Share");
        answer(AlertDialog.BUTTON_POSITIVE);
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual ACTION_SEND intent in EXTRA_INTENT, so the share fields
        // are read from the inner intent.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Sleep Well App", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("id=com.zaldavan.sleepwell"));
        assertTrue(prefs().getBoolean("isShared", false));
    }

    @Test
    public void reminderFromTheBarOpensTheTimeDialog() {
        Home home = launch().get();
        press(home, "Reminder");
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(prefs().getBoolean("isReminderTrue", false));
        // After Yes, the latest dialog is the time dialog, identified by its timePicker1 view.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.timePicker1));
    }

    @Test
    public void silentButtonTogglesTheRinger() {
        Home home = launch().get();
        AudioManager audio = (AudioManager) home.getSystemService(Context.AUDIO_SERVICE);
        View silent = home.findViewById(R.id.btn_silent);
        // Each pass sets the starting mode first, so both normal and vibrate are shown to go to
        // silent with the active icon.
        for (int mode : new int[] {AudioManager.RINGER_MODE_NORMAL, AudioManager.RINGER_MODE_VIBRATE}) {
            audio.setRingerMode(mode);
            silent.performClick();
            assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
            assertEquals(R.drawable.icon_silent_active,
                    shadowOf(silent.getBackground()).getCreatedFromResId());
        }
        // From silent, the button returns to normal, not to the vibrate mode set before, and puts
        // back the plain icon.
        silent.performClick();
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertEquals(R.drawable.icon_silent, shadowOf(silent.getBackground()).getCreatedFromResId());
    }

    @Test
    public void infoButtonOpensInfo() {
        press(launch().get(), "Info");
        Intent info = nextStarted();
        assertEquals(Info.class.getName(), info.getComponent().getClassName());
        // Builds Info from the intent Home actually started, then looks for the info text on its
        // screen.
        Activity screen = Robolectric.buildActivity(Info.class, info).setup().get();
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found,
                screen.getString(R.string.info_text), View.FIND_VIEWS_WITH_TEXT);
        // The text must appear in exactly one view.
        assertEquals(1, found.size());
    }

    @Test
    public void leavingHomeSetsTheWeeklyAlarmAndComingBackCancelsIt() {
        // Pausing Home, as leaving it does, is what schedules the weekly alarm.
        ActivityController<Home> controller = launch().pause();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) controller.get()
                .getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm weekly = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, weekly.getType());
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, weekly.getWindowLengthMs());
        // The alarm must fire five days from now, give or take one second for the time the test
        // takes.
        assertEquals(5 * AlarmManager.INTERVAL_DAY, weekly.getTriggerAtMs() - System.currentTimeMillis(), 1000);
        // The operation's saved intent identifies the alarm: action "weeklywakeup", delivered to
        // AlarmReceiver.
        Intent fired = shadowOf(weekly.operation).getSavedIntent();
        assertEquals("weeklywakeup", fired.getAction());
        assertEquals(AlarmReceiver.class.getName(), fired.getComponent().getClassName());

        // Resuming cancels it, leaving no alarm scheduled at all.
        controller.resume();
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void backClosesHome() {
        Home home = launch().get();
        home.onBackPressed();
        // Back finishes Home, with no confirm dialog.
        assertTrue(home.isFinishing());
    }
}
