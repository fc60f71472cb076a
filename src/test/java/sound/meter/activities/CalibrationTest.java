/*
 * Robolectric tests of CalibrationActivity, opened on its own or for a result from MainActivity,
 * checking what it writes to the soundMeter preferences and the result it returns.
 * ShadowMicrophone.play sets the level the microphone reports, and idle advances the main looper
 * so that timed work, such as the five-second measurement, runs. The cal field holds the screen
 * under test, and the text and tap helpers read from it.
 */
package sound.meter.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.calibration.data.CalibrationView;
import sound.meter.R;
import sound.meter.Start;
import sound.meter.services.MainService;
import sound.meter.stubs.ShadowMicrophone;

@RunWith(RobolectricTestRunner.class)
public class CalibrationTest {
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("soundMeter", 0);
    private CalibrationActivity cal;

    @Before
    public void clear() {
        // These are static fields and outlive a single test, so readings or a peak left by an
        // earlier test would otherwise feed this test's calibration.
        MainService.recentVolumes.clear();
        MainService.peakVolume = 0;
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private CalibrationActivity open() {
        return cal = Robolectric.buildActivity(CalibrationActivity.class).setup().get();
    }

    private String text(int id) {
        return ((TextView) cal.findViewById(id)).getText().toString();
    }

    /**
     * Seeds calibrationDbSettings with from before the press, so each step starts from a known
     * target, then returns what the press stored; a plain press on cbUpCalSound from 60 stores 61,
     * and a long press from 61 stores 61.1.
     */
    private float tap(int id, boolean longPress, float from) {
        prefs.edit().putFloat("calibrationDbSettings", from).commit();
        View box = cal.findViewById(id);
        if (longPress) box.performLongClick(); else box.performClick();
        return prefs.getFloat("calibrationDbSettings", 0);
    }

    @Test
    public void calibrationFromTheMainScreenStoresTheTargetAndThePeakAndTheMeterUsesIt() {
        ShadowMicrophone.play(2000);
        MainActivity main = Start.launch();
        main.findViewById(R.id.btCalibration).performClick();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        cal = Robolectric.buildActivity(CalibrationActivity.class, intent).setup().get();
        cal.findViewById(R.id.cbStartCalSound).performClick();
        idle(3000);
        ShadowMicrophone.play(1000); // lower level for the last readings: the peak is kept
        idle(1900);
        // At 3000 + 1900 = 4900 ms after the start the screen is still open; 200 ms more passes
        // the five-second mark, and by then it has stored its values and is finishing.
        assertFalse(cal.isFinishing());
        idle(200);
        assertEquals(60f, prefs.getFloat("calibrationDb", 0), 0);
        assertEquals(2000f, prefs.getFloat("calibrationX", 0), 0);
        assertEquals(Activity.RESULT_OK, shadowOf(cal).getResultCode());
        assertTrue(cal.isFinishing());

        // Hands the result back to MainActivity with the intent kept above; with the same 2000
        // level playing again, the meter must then read exactly the 60 dB target.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, shadowOf(cal).getResultIntent());
        ShadowMicrophone.play(2000);
        idle(2500);
        assertEquals("60.0", main.decibels.getText() + "" + main.decimalText.getText());
    }

    @Test
    public void closingBeforeTheFiveSecondsStoresNoCalibration() {
        ActivityController<CalibrationActivity> screen = Robolectric.buildActivity(CalibrationActivity.class).setup();
        cal = screen.get();
        cal.findViewById(R.id.cbStartCalSound).performClick();
        idle(2000);
        cal.findViewById(R.id.llMain).performClick();
        screen.pause().stop().destroy();
        // Idling well past the five-second mark checks that a measurement cut off at 2 s writes
        // nothing once the screen is gone.
        idle(4000);
        assertFalse(prefs.contains("calibrationDb"));
        assertFalse(prefs.contains("calibrationX"));
    }

    @Test
    public void offsetStepsAndLevelLabelsAndATapOutsideCloses() {
        open();
        // addValues pushes a reading straight in; tvAfter shows the reading plus the offset, for
        // example 55 + 1 = 56.0.
        CalibrationView.addValues(55, 0);
        assertEquals("55.0 dB", text(R.id.tvBefore));
        assertEquals("+0 dB", text(R.id.tvOffset));
        cal.findViewById(R.id.cbUp).performClick();
        assertEquals("+1 dB", text(R.id.tvOffset));
        assertEquals("= 56.0 dB", text(R.id.tvAfter));
        cal.findViewById(R.id.cbDown).performClick();
        cal.findViewById(R.id.cbDown).performClick();
        assertEquals(-1, prefs.getInt("offset", 0));
        assertEquals("-1 dB", text(R.id.tvOffset));
        assertEquals("= 54.0 dB", text(R.id.tvAfter));

        // A negative reading hides both labels; the next valid reading, 50, shows them again with
        // the -1 offset still applied, giving 49.0.
        CalibrationView.addValues(-1, 0);
        assertEquals(View.GONE, cal.findViewById(R.id.tvBefore).getVisibility());
        assertEquals(View.GONE, cal.findViewById(R.id.tvAfter).getVisibility());
        CalibrationView.addValues(50, 0);
        assertEquals(View.VISIBLE, cal.findViewById(R.id.tvAfter).getVisibility());
        assertEquals("= 49.0 dB", text(R.id.tvAfter));

        cal.findViewById(R.id.llMain).performClick();
        assertTrue(cal.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(cal).getResultCode());
    }

    @Test
    public void targetStepsAndTheirFloors() {
        open();
        assertEquals("60.0 dB", text(R.id.tvDbCalSound));
        assertEquals(61f, tap(R.id.cbUpCalSound, false, 60), 1e-5);
        assertEquals("61.0 dB", text(R.id.tvDbCalSound));
        assertEquals(61.1f, tap(R.id.cbUpCalSound, true, 61), 1e-5);
        assertEquals("61.1 dB", text(R.id.tvDbCalSound));
        // Down steps stop at 1 dB: 2 goes to 1 and 1.1 goes to 1.0, while 1.5 and 1.09 stay put,
        // so a step that would go below 1 is skipped rather than clamped.
        assertEquals(1f, tap(R.id.cbDownCalSound, false, 2), 1e-5);
        assertEquals(1.5f, tap(R.id.cbDownCalSound, false, 1.5f), 0);
        assertEquals(1f, tap(R.id.cbDownCalSound, true, 1.1f), 1e-5);
        assertEquals("1.0 dB", text(R.id.tvDbCalSound));
        assertEquals(1.09f, tap(R.id.cbDownCalSound, true, 1.09f), 0);
    }

    @Test
    public void resetShownOnlyWithACalibrationAndClearsIt() {
        // Whether btReset is shown is decided when the screen is created, so a second screen is
        // opened after calibrationDb is stored.
        assertEquals(View.GONE, open().findViewById(R.id.btReset).getVisibility());
        prefs.edit().putFloat("calibrationDb", 70).putFloat("absoluteMax", 90).commit();
        View reset = open().findViewById(R.id.btReset);
        assertEquals(View.VISIBLE, reset.getVisibility());
        reset.performClick();
        // The default of -1 proves that the key is kept and set to 0, whereas absoluteMax is
        // removed outright.
        assertEquals(0f, prefs.getFloat("calibrationDb", -1), 0);
        assertFalse(prefs.contains("absoluteMax"));
        assertEquals(Activity.RESULT_OK, shadowOf(cal).getResultCode());
        assertTrue(cal.isFinishing());
    }
}
