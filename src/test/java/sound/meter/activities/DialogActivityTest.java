/*
 * Robolectric tests of DialogActivity as reached from the main screen's btRate button. Opening it
 * counts one rating dialog. Yes opens the Play Store page and marks the rating complete, then
 * shows thanks on return and closes after a delay. No closes at once and marks nothing.
 */
package sound.meter.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import sound.meter.R;
import sound.meter.Start;

@RunWith(RobolectricTestRunner.class)
public class DialogActivityTest {

    /**
     * Checks that btRate really targets DialogActivity before building the screen with that same
     * intent, so any extras it carries reach the dialog.
     */
    private ActivityController<DialogActivity> openFromMainScreen() {
        MainActivity main = Start.launch();
        main.findViewById(R.id.btRate).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(DialogActivity.class, intent).setup();
    }

    @Test
    public void yesOpensTheStorePageThenThanksAndCloses() {
        ActivityController<DialogActivity> controller = openFromMainScreen();
        DialogActivity dialog = controller.get();
        SharedPreferences prefs = dialog.getSharedPreferences("soundMeter", 0);
        // Showing the dialog is what counts it: one launch gives exactly 1.
        assertEquals(1, prefs.getInt("ratingDialogs", 0));
        assertEquals("Enjoying the meter?" + System.lineSeparator() + "Please rate it",
                ((TextView) dialog.findViewById(R.id.tvTitle)).getText().toString());
        String message = ((TextView) dialog.findViewById(R.id.tvText)).getText().toString();
        assertTrue(message.startsWith("Sound Meter measures"));

        dialog.findViewById(R.id.cbRateYes).performClick();
        Intent store = shadowOf(dialog).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("http://play.google.com/store/apps/details?id=sound.meter", store.getDataString());
        assertTrue(prefs.getBoolean("ratingComplete", false));

        // Pausing and resuming mimics coming back from the store page; the thanks text appears
        // only then.
        controller.pause().resume();
        assertEquals("Thank you!", ((TextView) dialog.findViewById(R.id.tvText)).getText().toString());
        assertFalse(dialog.isFinishing());
        // The screen does not close on resume but only once 1500 ms of main-looper time has
        // passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void noCloses() {
        DialogActivity dialog = openFromMainScreen().get();
        dialog.findViewById(R.id.cbRateNo).performClick();
        assertTrue(dialog.isFinishing());
        assertFalse(dialog.getSharedPreferences("soundMeter", 0).getBoolean("ratingComplete", false));
    }
}
