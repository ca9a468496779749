/*
 * Forms the abstract base for the app's home-style screens: onCreate sets up a portrait window
 * with no title, lets the subclass build its layout through initScreen, then picks up the silent
 * button and the audio and alarm services that later handlers use. Clicks registered on this
 * activity go to the subclass through handleClick. Several dialogs ask the user to set reminders,
 * like a page, rate the app or share it. Their Yes paths record a flag in the activity's
 * preferences, and their No paths show a preloaded interstitial and queue the next one. The
 * reminder time dialog turns a picked time into a one-time or daily alarm that broadcasts to
 * AlarmReceiver.
 */
package com.zaldavan.sleepwell;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TimePicker;

import java.util.Calendar;

public abstract class HomeActivity extends AdActivity implements View.OnClickListener {

    private ImageButton silentButton;
    private AudioManager audioManager;
    /**
     * Assigned in onCreate; both alarm methods dereference it, so they can only run after
     * onCreate.
     */
    AlarmManager alarmManager;

    
    /**
     * Schedules or cancels one exact wake-up broadcast with action weeklywakeup at the given
     * wall-clock time in milliseconds. The action keeps this PendingIntent apart from the
     * meditation one even though both use request code 0, so cancelling one leaves the other in
     * place; time is ignored when isCancel is true.
     */
    public void setWeeklyAlarm(long time, boolean isCancel){
        
        Intent intent = new Intent(getApplicationContext(), AlarmReceiver.class);
        intent.setAction("weeklywakeup");
        PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if(!isCancel){
            // From KitKat on, set may fire late because alarms are batched, so setExact keeps the
            // requested time; on older versions set is already exact.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                this.alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, pi);
            } else {
                this.alarmManager.set(AlarmManager.RTC_WAKEUP, time, pi);
            }
        } else {
            // Cancel matches on the same action and target class, so it removes whatever alarm was
            // scheduled with this intent.
            this.alarmManager.cancel(pi);
            System.out.println("Alarm canceled --");
        }
    }
    
    /**
     * Uses the same scheme as setWeeklyAlarm, with action meditationwakeup and an option to repeat
     * daily. A repeating and a one-time alarm share one PendingIntent, so setting either replaces
     * the other, and a single cancel removes both kinds.
     */
    public void setMeditationAlarm(long time, boolean isRepeat, boolean isCancel){
        
        Intent intent = new Intent(getApplicationContext(), AlarmReceiver.class);
        intent.setAction("meditationwakeup");
        PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if(!isCancel){
            if (!isRepeat){
                
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    this.alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, pi);
                    System.out.println("Alarm set --" + time);
                } else {
                    this.alarmManager.set(AlarmManager.RTC_WAKEUP, time, pi);
                }
            } else {
                // Fires first at the given time and then every INTERVAL_DAY; from KitKat on,
                // repeating alarms are inexact, so later firings may come somewhat late.
                this.alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, time, AlarmManager.INTERVAL_DAY, pi);
                System.out.println("Alarm setRepeating --" + time);
            }
        } else {
            this.alarmManager.cancel(pi);
            System.out.println("Alarm canceled --" + time);
        }
    }
    

    protected abstract void initScreen(Bundle savedInstanceState);

    protected abstract void handleClick(View view);

    /**
     * Checks the mobile and Wi-Fi networks, skipping a type the device lacks. Any exception yields
     * false, and so does every state other than CONNECTED.
     */
    public final boolean isOnline() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            if ((cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED)
                    || (cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null && cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED)) {
                return true;
            } else if (cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.DISCONNECTED
                    || cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.DISCONNECTED) {
                return false;
            }

            return false;
        } catch (Exception e) {
            return false;
        }

    }

    /**
     * The dialog cannot be dismissed without a button, so the user must choose. Yes stores
     * isReminderTrue and opens the time picker dialog; No shows an interstitial if one has
     * finished loading, then loads the next one for a later No.
     */
    public void showReminderDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setCancelable(false);
        builder.setTitle("Set Reminders!");
        builder.setMessage("Do you want to set reminders for your meditations?");
        builder.setInverseBackgroundForced(true);
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // getPreferences uses a file named after the running activity class, so each
                // subclass keeps its own copy of these flags; commit writes synchronously before
                // the next dialog opens.
                getPreferences(MODE_PRIVATE).edit().putBoolean("isReminderTrue", true).commit();
                showReminderTimeDialog();
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Show must come before load: showInterstitial displays the ad loaded earlier, and
                // the new load prepares the one for the next call. In the reverse order the ready
                // ad would be replaced by one still loading, and nothing would show.
                showInterstitial();
                loadInterstitial(); 
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Offers to open the publisher page; on Yes it builds a view intent aimed at the Facebook app
     * if it is installed, or else at the web page.
     */
    public void showFacebookDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setCancelable(false);
        builder.setTitle("Like us on Facebook!");
        builder.setMessage("If you like this App, then please like us on Facebook. Thanks.");
        builder.setInverseBackgroundForced(true);
        builder.setPositiveButton("Yes, I will", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                try {
                // Open the Facebook page
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    PackageManager packageManager = getApplication().getPackageManager();
                    String url = "https://www.facebook.com/SamplePublisherPage";
                    try {
                        // A version code at or above the threshold selects the facewebmodal link
                        // form, and a lower one selects the page link form. A missing package
                        // throws NameNotFoundException and leaves the https URL in place, so a
                        // browser handles it.
                        int versionCode = packageManager.getPackageInfo("com.facebook.katana", 0).versionCode;
                        if (versionCode >= 3002850) { // newer versions of fb
                                                      // app
                            url = "fb://facewebmodal/f?href="
                                    + "https://www.facebook.com/SamplePublisherPage";
                        } else { // older versions of fb app
                            url = "fb://page/" + "SamplePublisherPage";
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        // no Facebook app, revert to browser
                    } catch (Exception e) {
                    }
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    // isFBLiked records only that the page was opened while the device was online;
                    // it is skipped if startActivity threw, since the outer catch jumps past it.
                    if(isOnline()){
                        getPreferences(MODE_PRIVATE).edit().putBoolean("isFBLiked", true).commit();
                    }
                } catch (Exception ex) {

                }
            }
        });
        builder.setNegativeButton("No, Later On", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                showInterstitial();
                loadInterstitial(); 
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Sends the user to the app's store listing through a market URI.
     */
    public void showRateDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setCancelable(false);
        builder.setTitle("Request!");
        builder.setMessage(R.string.raterequest);
        builder.setInverseBackgroundForced(true);
        builder.setPositiveButton("Yes, I will", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.zaldavan.sleepwell"));
                    startActivity(intent);
                    } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // This is a separate try, so isRated is still stored when online even if no
                // activity could open the market link above.
                try {
                    if(isOnline()){
                        getPreferences(MODE_PRIVATE).edit().putBoolean("isRated", true).commit();
                    }
                } catch (Exception ex) {

                }
            }
        });
        builder.setNegativeButton("No, Later On", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                showInterstitial();
                loadInterstitial(); 
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Yes marks isShared when online before the chooser appears, so the flag is set even if the
     * user backs out of the chooser.
     */
    public void showShareDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setCancelable(false);
        builder.setTitle("Please Share!");
        builder.setMessage("If you like this App, then please share this with others! \n Sharing is Caring!");
        builder.setInverseBackgroundForced(true);
        builder.setPositiveButton("Yes, I will", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                try {
                    if(isOnline()){
                        getPreferences(MODE_PRIVATE).edit().putBoolean("isShared", true).commit();
                    }
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    
                    sharingIntent.setType("text/plain");
                    String shareBody = "Sleep Well App";
                    sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                            shareBody);
                    String shareSub = "I benefited from Sleep Well App, you also use & download from the App Store - https://play.google.com/store/apps/details?id=com.zaldavan.sleepwell";
                    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                            shareSub);
                    // createChooser shows the app picker every time instead of reusing a default
                    // share target.
                    startActivity(Intent.createChooser(sharingIntent,
                            "Sharing is Caring!"));
                } catch (Exception ex) {

                }
            }
        });
        builder.setNegativeButton("No, Later On", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                showInterstitial();
                loadInterstitial(); 
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    /**
     * Shows a dialog built around a time picker, whose three buttons save a reminder, dismiss the
     * dialog, or switch the repeat off. The checkbox and the disable button start from the stored
     * isRepeatEnabled value, so the disable button is usable only after a repeating reminder was
     * saved from this activity class.
     */
    public void showReminderTimeDialog(){
        
        final Dialog dialog = new Dialog(this);
        
        LayoutInflater inflater = LayoutInflater.from(this);
        
        View dateTimeLayout = inflater.inflate(R.layout.date_time_layout, null, false);
        
        dialog.setContentView(dateTimeLayout);
        
        dialog.setTitle("Set reminder time for Sleeping Sessions");
        
        Button submitButton = (Button)dateTimeLayout.findViewById(R.id.submit);
        
        Button cancelButton = (Button)dateTimeLayout.findViewById(R.id.cancel);
        
        final CheckBox repeatCheck = (CheckBox)dateTimeLayout.findViewById(R.id.repeatcheck);
        
        Button disableRepeat = (Button)dateTimeLayout.findViewById(R.id.disablerepeat);
        
        boolean isRepeatEnabled = getPreferences(MODE_PRIVATE).getBoolean("isRepeatEnabled", false);
        
        repeatCheck.setChecked(isRepeatEnabled);
        
        disableRepeat.setEnabled(isRepeatEnabled);
        
        final TimePicker timePicker = (TimePicker) dateTimeLayout.findViewById(R.id.timePicker1);
        
        submitButton.setOnClickListener(new View.OnClickListener() {
            
            
            @Override
            public void onClick(View v) {
                
                // The checkbox state is stored before scheduling, so the next time this dialog
                // opens the disable button matches the chosen mode.
                getPreferences(MODE_PRIVATE).edit().putBoolean("isRepeatEnabled", repeatCheck.isChecked()).commit();
                
                // get the selected time
                int hour = timePicker.getCurrentHour();
                // getCurrentHour gives the hour as 0 to 23, whether the picker displays 12-hour or
                // 24-hour time.
                int minute = timePicker.getCurrentMinute();

                // get the current date
                final int month = Calendar.getInstance().get(Calendar.MONTH);
                final int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
                final int year = Calendar.getInstance().get(Calendar.YEAR);

                System.out.println("month, date, year" + month + "-" + day + "-" + year);

                Calendar timeToRemind = Calendar.getInstance();
                // Uses today's date and keeps the current seconds and milliseconds. A time that
                // has already passed moves to tomorrow. Example: choosing 07:00 at 22:30:15 gives
                // tomorrow at 07:00:15.
                timeToRemind.set(year, month, day, hour, minute);
                if(timeToRemind.before(Calendar.getInstance())){
                    timeToRemind.add(Calendar.DAY_OF_MONTH, 1);
                }

                // With the box ticked this becomes a daily alarm starting at timeToRemind,
                // otherwise a single alarm; either one replaces any earlier meditation alarm.
                setMeditationAlarm(timeToRemind.getTimeInMillis(), repeatCheck.isChecked(), false);
                
                dialog.dismiss();
            }
        });
        
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        
        disableRepeat.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getPreferences(MODE_PRIVATE).edit().putBoolean("isRepeatEnabled", false).commit();
                // The time argument 0 is unused on the cancel path, and the cancel removes the
                // meditation alarm whether it was one-time or daily.
                setMeditationAlarm(0, repeatCheck.isChecked(), true);
                dialog.dismiss(); 
            }
        });
        
        dialog.show();   
    }
    
    /**
     * Takes and ignores a View, the form a layout onClick attribute requires; the other methods
     * ending in Clicked take the same form.
     */
    public void facebookClicked(View view){
        showFacebookDialog();
    }

    public void infoClicked(View view) {
        startActivity(new Intent(getApplicationContext(), Info.class));
    }
    
    @Override
    public void onClick(View v) {
        // Lets subclasses register this activity as the click listener and handle all their clicks
        // in one handleClick.
        handleClick(v);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before any content view is set, so this runs ahead of
        // initScreen.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        initScreen(savedInstanceState);

        // create instance of ImageButton for silent mode
        this.silentButton = (ImageButton) findViewById(R.id.btn_silent);
        // get an instance of AudioManager
        this.audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        this.alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
    }

    public void reminderClicked(View view){
        showReminderDialog();
    }
    
    public void shareClicked(View view){
        showShareDialog();
    }
    
    /**
     * Ringer modes rank silent below vibrate below normal, so both vibrate and normal switch to
     * silent, and silent switches to normal. For example, vibrate becomes silent, and a second tap
     * gives normal, not vibrate.
     */
    public void silentClicked(View view) {
        // Switch to silent mode and back to normal mode when click
        // ImageButton
        if (audioManager.getRingerMode() > AudioManager.RINGER_MODE_SILENT) {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
            if (silentButton != null) {
                // The icon is set only on these taps, not in onCreate.
                silentButton.setBackgroundResource(R.drawable.icon_silent_active);
            }
        } else {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            if (silentButton != null) {
                silentButton.setBackgroundResource(R.drawable.icon_silent);
            }
        }
    }
}
