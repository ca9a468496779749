/*
 * Shows the names in the sound_name_list resource as a ListView, and tapping a row starts
 * MeditationSounds with its position and name as extras, under the same keys the session list
 * uses. Its adapter reads soundNames from the enclosing activity. onCreate loads a banner into
 * add_holder_ll after setContext supplies the ad context.
 */
package com.zaldavan.sleepwell;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class SoundList extends AdActivity implements AdapterView.OnItemClickListener {

    private final String simpleName = getClass().getSimpleName();
    private String[] soundNames;
    private SoundAdapter adapter;
    private ListView soundList;
    private TextView rowText;
    LinearLayout adHolder;

    /**
     * Reads the activity's soundNames array, so it works only while that array is set; item ids
     * equal positions.
     */
    private class SoundAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return soundNames.length;
        }

        @Override
        public Object getItem(int position) {
            return soundNames[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {
            if (row == null) {
                row = getLayoutInflater().inflate(R.layout.list_rows, parent,
                        false);
            }
            rowText = (TextView) row.findViewById(R.id.row_text);
            // A position past the end of the array leaves the row with whatever text it already
            // had.
            if (position < soundNames.length) {
                rowText.setText(soundNames[position]);
            }
            return row;
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Clearing the adapter before soundNames becomes null keeps the list from querying the
        // array afterwards; super.onBackPressed has already started finishing the activity.
        soundList.setAdapter(null);
        soundList = null;
        rowText = null;
        soundNames = null;
        adapter = null;
        System.gc();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        soundNames = this.getResources().getStringArray(R.array.sound_name_list);
        setContentView(R.layout.sound_list_screen);

        soundList = (ListView) findViewById(R.id.sound_list);
        adapter = new SoundAdapter();
        soundList.setAdapter(adapter);
        soundList.setOnItemClickListener(this);

        // Load ad in the Google Mobile Ads SDK banner ad view.
        this.adHolder = (LinearLayout) findViewById(R.id.add_holder_ll);
        // Must run before loadBanner, because the banner view is built from the stored context.
        setContext(this);
        loadBanner(this.adHolder);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View row, int position,
            long id) {
        Intent intent = new Intent(getApplicationContext(),
                MeditationSounds.class);
        // The sound index also travels under the SPEECH_ARRAY_INDEX key, so the index matches the
        // position in sound_name_list.
        intent.putExtra("com.zaldavan.sleepwell.SPEECH_ARRAY_INDEX", position);
        intent.putExtra("com.zaldavan.sleepwell.SESSION_SOUND_TITLE", soundNames[position]);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
