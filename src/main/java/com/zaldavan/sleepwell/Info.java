/*
 * An activity that does nothing beyond inflating the info_screen layout when it is created, with
 * no state or handlers of its own.
 */
package com.zaldavan.sleepwell;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the app's information text, opened from the bar's info button.
 */
public class Info extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_screen);
    }
}
