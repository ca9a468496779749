/*
 * Lists the session names from the session_name_list resource in a ListView, and a tap opens
 * MeditationSession with the row's index and name as extras. The inner adapter reads the
 * activity's sessionNames array directly. onCreate loads a banner ad into add_holder_ll through
 * the inherited helpers, after setContext.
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

public class SessionList extends AdActivity implements AdapterView.OnItemClickListener{

    private final String simpleName = getClass().getSimpleName();
    private String[] sessionNames;
    private SessionAdapter adapter;
    private ListView sessionList;
    private TextView rowText;
    LinearLayout adHolder;

    /**
     * Backed by sessionNames, so it must be detached before that array is cleared; item ids are
     * simply positions.
     */
    private class SessionAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return sessionNames.length;
        }

        @Override
        public Object getItem(int position) {
            return sessionNames[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {
            // Recycled rows are reused, and only a null row is inflated.
            if(row == null){
                row = getLayoutInflater().inflate(R.layout.list_rows, parent, false);
            }
            rowText = (TextView )row.findViewById(R.id.row_text);
            if(position < sessionNames.length){
                rowText.setText(sessionNames[position]);
            }
            return row;
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Detaching the adapter first stops the list from calling getCount on the array that is
        // set to null just below.
        sessionList.setAdapter(null);
        sessionList = null;
        rowText = null;
        sessionNames = null;
        adapter = null;
        System.gc();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionNames = this.getResources().getStringArray (R.array.session_name_list);
        setContentView(R.layout.session_list_screen);

        sessionList = (ListView)findViewById(R.id.session_list);
        adapter = new SessionAdapter();
        sessionList.setAdapter(adapter);
        sessionList.setOnItemClickListener(this);

        // Load ad in the Google Mobile Ads SDK banner ad view.
        this.adHolder = (LinearLayout) findViewById(R.id.add_holder_ll);
        // setContext must come before loadBanner, which builds the AdView from that context.
        setContext(this);
        loadBanner(this.adHolder);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View row, int position,
            long id) {
        
        Intent intent = new Intent(getApplicationContext(),MeditationSession.class);
        // The position is passed as SPEECH_ARRAY_INDEX, so reordering session_name_list changes
        // which index each name sends.
        intent.putExtra("com.zaldavan.sleepwell.SPEECH_ARRAY_INDEX", position);
        intent.putExtra("com.zaldavan.sleepwell.SESSION_SOUND_TITLE", sessionNames[position]);
        startActivity(intent); 
        
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
