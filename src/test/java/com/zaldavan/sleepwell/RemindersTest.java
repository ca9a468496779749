/*
 * Robolectric tests for Home's reminder time dialog and for how the reminder alarm coexists with
 * Home's weekly alarm. Scheduled alarms are told apart only by the action of their PendingIntent's
 * saved intent: "meditationwakeup" for the reminder and "weeklywakeup" for the weekly alarm. setAt
 * reaches the dialog through the bar button and the prompt's Yes, fills in the time and the repeat
 * box, submits, and returns the reminder alarm it produced.
 */
package com.zaldavan.sleepwell;

import static com.zaldavan.sleepwell.HomeTest.answer;
import static com.zaldavan.sleepwell.HomeTest.launch;
import static com.zaldavan.sleepwell.HomeTest.prefs;
import static com.zaldavan.sleepwell.HomeTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ALARM_SERVICE));
    }

    private static ScheduledAlarm alarm(String action) {
        // Returns the first scheduled alarm with this action, or null if there is none.
        for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    /** Opens the time dialog from the bar's reminder button and the prompt's Yes. */
    private static Dialog timeDialog(Home home) {
        press(home, "Reminder");
        answer(AlertDialog.BUTTON_POSITIVE);
        return ShadowDialog.getLatestDialog();
    }

    private static ScheduledAlarm setAt(Home home, int hour, int minute, boolean repeat) {
        Dialog dialog = timeDialog(home);
        TimePicker picker = dialog.findViewById(R.id.timePicker1);
        picker.setHour(hour);
        picker.setMinute(minute);
        ((CheckBox) dialog.findViewById(R.id.repeatcheck)).setChecked(repeat);
        dialog.findViewById(R.id.submit).performClick();
        assertFalse(dialog.isShowing());
        // The default is the opposite of the expected value, so a missing key fails as well as a
        // wrong one.
        assertEquals(repeat, prefs().getBoolean("isRepeatEnabled", !repeat));
        return alarm("meditationwakeup");
    }

    @Test
    public void timeDialogSetsAOneOffOrDailyAlarmAndDisablesIt() {
        Home home = launch().get();
        // A time that has passed today is set for tomorrow.
        Calendar at = Calendar.getInstance();
        // Two minutes back keeps the chosen time in the past even if the clock ticks into a new
        // minute during the test.
        at.add(Calendar.MINUTE, -2);
        ScheduledAlarm once = setAt(home, at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), false);
        long ahead = once.getTriggerAtMs() - System.currentTimeMillis();
        // A time that has already passed must land in the next 24 hours at the same hour and
        // minute, that is, tomorrow.
        assertTrue(ahead > 0 && ahead <= AlarmManager.INTERVAL_DAY);
        int[] chosen = {at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)};
        at.setTimeInMillis(once.getTriggerAtMs());
        assertEquals(chosen[0], at.get(Calendar.HOUR_OF_DAY));
        assertEquals(chosen[1], at.get(Calendar.MINUTE));
        assertEquals(AlarmManager.RTC_WAKEUP, once.getType());
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, once.getWindowLengthMs());
        // An interval of 0 means the alarm is one-off.
        assertEquals(0, once.getIntervalMs());
        assertEquals(AlarmReceiver.class.getName(),
                shadowOf(once.operation).getSavedIntent().getComponent().getClassName());

        ScheduledAlarm daily = setAt(home, 22, 5, true);
        assertEquals(AlarmManager.INTERVAL_DAY, daily.getIntervalMs());
        // Setting a daily reminder replaces the one-off instead of adding a second alarm.
        assertEquals(1, alarms().getScheduledAlarms().size());

        Dialog dialog = timeDialog(home);
        // Reopening the dialog shows the saved repeat choice as checked.
        assertTrue(((CheckBox) dialog.findViewById(R.id.repeatcheck)).isChecked());
        dialog.findViewById(R.id.disablerepeat).performClick();
        assertFalse(prefs().getBoolean("isRepeatEnabled", true));
        assertNull(alarm("meditationwakeup"));
        // Once the reminder is disabled, the disable button in a newly opened dialog is not
        // enabled.
        assertFalse(timeDialog(home).findViewById(R.id.disablerepeat).isEnabled());
    }

    @Test
    public void cancelOnlyClosesTheTimeDialog() {
        Home home = launch().get();
        Dialog dialog = timeDialog(home);
        dialog.findViewById(R.id.cancel).performClick();
        assertFalse(dialog.isShowing());
        // Cancel neither schedules an alarm nor writes the repeat preference.
        assertNull(alarm("meditationwakeup"));
        assertFalse(prefs().contains("isRepeatEnabled"));
    }

    @Test
    public void reminderAlarmPostsANotificationThatOpensHome() {
        Home home = launch().get();
        setAt(home, 9, 0, true);
        NotificationManager manager = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        // The alarm is fired twice, yet only one notification ever exists, so a repeat replaces
        // the earlier notification rather than adding one.
        for (int fired = 0; fired < 2; fired++) {
            alarms().fireAlarm(alarm("meditationwakeup"));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, shadowOf(manager).size());
        }
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("SleepWell Session Reminder", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.app_icon, notification.getSmallIcon().getResId());
        // Auto-cancel makes tapping the notification dismiss it.
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Home.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void weeklyAndMeditationAlarmsAreKeptApart() {
        ActivityController<Home> controller = launch();
        setAt(controller.get(), 8, 0, true);
        // Pausing adds the weekly alarm next to the reminder, and resuming cancels only the weekly
        // one.
        controller.pause();
        assertTrue(alarm("weeklywakeup") != null && alarm("meditationwakeup") != null);
        controller.resume();
        assertNull(alarm("weeklywakeup"));
        assertTrue(alarm("meditationwakeup") != null);

        controller.pause();
        // With Home paused, this call removes the reminder alarm while the weekly alarm stays
        // scheduled.
        controller.get().setMeditationAlarm(0, true, true);
        assertNull(alarm("meditationwakeup"));
        assertTrue(alarm("weeklywakeup") != null);
    }
}
