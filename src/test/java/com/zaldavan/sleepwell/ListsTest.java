/*
 * Robolectric tests that follow Home's two list buttons through to the player screens. The shared
 * helper launches Home, clicks a button, and checks that the intent Home started targets the
 * expected list activity. It then builds that list from that same intent, checks the row count and
 * first row, and taps one row. Finally it checks the player intent's index and title extras and
 * that Back finishes the list.
 */
package com.zaldavan.sleepwell;

import static com.zaldavan.sleepwell.HomeTest.launch;
import static com.zaldavan.sleepwell.HomeTest.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    /** Opens a list from Home's button, checks its rows, taps one and goes back. */
    private static void openListAndTap(int button, Class<? extends Activity> list, int listId,
            String[] names, int row, Class<? extends Activity> player) {
        // Each call launches a new Home and takes the list intent from the started-activity queue.
        launch().get().findViewById(button).performClick();
        Intent open = nextStarted();
        assertEquals(list.getName(), open.getComponent().getClassName());
        // The list is built from the intent Home actually started, not from one made here.
        Activity screen = Robolectric.buildActivity(list, open).setup().get();
        ListView rows = screen.findViewById(listId);
        // Lets queued main-thread work run before the rows are counted and read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(names.length, rows.getCount());
        // Only the first row's text is read, from its row_text view.
        assertEquals(names[0], ((TextView) rows.getChildAt(0).findViewById(R.id.row_text)).getText());

        // Position and id are both the row number, and the player must receive that same number as
        // SPEECH_ARRAY_INDEX and the row's name as the title. For example, sessions row 3 gives
        // index 3 and "Dance Meditation".
        rows.performItemClick(rows.getChildAt(row), row, row);
        Intent play = nextStarted();
        assertEquals(player.getName(), play.getComponent().getClassName());
        // -1 as the default makes a missing extra fail the check.
        assertEquals(row, play.getIntExtra("com.zaldavan.sleepwell.SPEECH_ARRAY_INDEX", -1));
        assertEquals(names[row], play.getStringExtra("com.zaldavan.sleepwell.SESSION_SOUND_TITLE"));

        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void sessionsListOpensTheTappedSession() {
        // These are the session names in list order; row 3 is tapped.
        String[] names = {"Introduction", "Basic Meditation", "Breathing Meditation", "Dance Meditation",
                "Om Meditation", "Forgiveness Meditation", "Om Mani Padme Hum", "Sufi Meditation"};
        openListAndTap(R.id.btn_meditation_sessions, SessionList.class, R.id.session_list, names, 3,
                MeditationSession.class);
    }

    @Test
    public void soundsListOpensTheTappedSound() {
        // These are the sound names in list order; row 7, "Wholeness", is tapped.
        String[] names = {"Introduction", "Sufi", "Breathing", "Introduction II", "Om", "Om Mani Padme",
                "Dance", "Wholeness", "Celebration", "Melt Away"};
        openListAndTap(R.id.btn_meditation_sound, SoundList.class, R.id.sound_list, names, 7,
                MeditationSounds.class);
    }
}
