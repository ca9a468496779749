package com.zaldavan.sleepwell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test
    public void launcherOpensHomeWithItsButtonsAndBanner() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.zaldavan.sleepwell");
        String name = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0).get(0).activityInfo.name;
        assertEquals(Home.class.getName(), name);

        Home home = Robolectric.buildActivity(Home.class, main).setup().get();
        assertEquals("Meditation Sessions",
                ((TextView) home.findViewById(R.id.btn_meditation_sessions)).getText().toString());
        assertEquals("Meditation Sounds",
                ((TextView) home.findViewById(R.id.btn_meditation_sound)).getText().toString());
        LinearLayout holder = home.findViewById(R.id.add_holder_ll);
        assertEquals(1, holder.getChildCount());
        assertTrue(holder.getChildAt(0) instanceof AdView);
    }
}
