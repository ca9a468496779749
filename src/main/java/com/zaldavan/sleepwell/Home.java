/*
 * Home screen that sends its two buttons to the session list and the sound list. It counts online
 * launches in the activity's private preferences and uses that count, together with stored flags,
 * to decide which prompt dialogs to request. It calls setWeeklyAlarm with a time five days ahead
 * when paused and with 0 when resumed.
 */
package com.zaldavan.sleepwell;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Home extends HomeActivity {

	private TextView sessionsButton;
	private TextView soundButton;
	public int executionCount = 0;
	public boolean rated = false;
	public boolean shared = false;
	public boolean facebookLiked = false;
	public boolean reminderSet = false;
	public boolean promptShown= false;
	LinearLayout adHolder;

	@Override protected void initScreen(Bundle savedInstanceState) {
		setContentView(R.layout.home_screen);

		sessionsButton = (TextView)findViewById(R.id.btn_meditation_sessions);
		soundButton = (TextView)findViewById(R.id.btn_meditation_sound);

		sessionsButton.setOnClickListener(this);
		soundButton.setOnClickListener(this);

		adHolder = (LinearLayout) findViewById(R.id.add_holder_ll);
		setContext(this);
		loadBanner(adHolder);

		// Launches are counted only inside this branch, so offline starts do not move any prompt
		// closer.
		if(isOnline()){
			executionCount = getPreferences(MODE_PRIVATE).getInt("ExecutionCount", 0);
			executionCount++;
			getPreferences(MODE_PRIVATE).edit().putInt("ExecutionCount",executionCount).commit();
			rated = getPreferences(MODE_PRIVATE).getBoolean("isRated", false);
			shared = getPreferences(MODE_PRIVATE).getBoolean("isShared", false);
			facebookLiked = getPreferences(MODE_PRIVATE).getBoolean("isFBLiked", false);
			reminderSet = getPreferences(MODE_PRIVATE).getBoolean("isReminderTrue", false);

			// Each threshold is checked on its own. With no flags set, launch 8 requests the
			// rating dialog, and a count of 21 requests all four dialogs in the same pass.
			if(!rated && executionCount>7){
				showRateDialog();
			}
			if(!facebookLiked && executionCount > 10){
				showFacebookDialog();
			}
			if(!reminderSet && executionCount>15){
				showReminderDialog();
			}
			if(!shared  && executionCount>20){
				showShareDialog();
			}

		}
	}

	@Override protected void handleClick(View view) {
		if (view.getId() == sessionsButton.getId()) {
			startActivity(new Intent(getApplicationContext(), SessionList.class));
		} else if (view.getId() == soundButton.getId()) {
			startActivity(new Intent(getApplicationContext(), SoundList.class));
		}
	}

	@Override public void onBackPressed() {
		// close this app
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 1000*60*60*24*5 is 432,000,000 ms, or five days. That product still fits in an int
		// before it is added to the long current time.
		setWeeklyAlarm(System.currentTimeMillis() + (1000 * 60 * 60 * 24 * 5), false); 
		System.out.println("Alarm Set---");

	}

	@Override
	protected void onResume() {
		super.onResume();
		setWeeklyAlarm(0, true);
	}
}
