/*
 * Tests the live meter through Start.launch. Amplitudes are fed to ShadowMicrophone and
 * calibration and offset are written to the soundMeter preferences. The main looper is then idled
 * to the next peak before the screen's texts and needle angle are checked.
 */
package sound.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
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
import org.robolectric.android.controller.ServiceController;

import sound.meter.activities.MainActivity;
import sound.meter.services.MainService;
import sound.meter.stubs.ShadowMicrophone;

/**
 * Readings start 1300 ms after launch (the first amplitude is the throwaway read). The first peak
 * shows at 1600 ms (a rise of over 10 dB from 0 backdates it), later peaks every 1100 ms.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // recentVolumes and peakVolume are statics, so without this reset one test's readings
        // would carry into the next.
        MainService.recentVolumes.clear();
        MainService.peakVolume = 0;
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("soundMeter", Context.MODE_PRIVATE);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    private void offset(int dB) {
        // commit writes synchronously, so the new offset is fully stored before the looper runs
        // the next tick.
        prefs.edit().putInt("offset", dB).commit();
    }

    // Reference level 1: amplitude 10 reads exactly 20 dB, and the offset sets exact levels.
    private MainActivity launchAt20dB(int offset) {
        // Calibration of 60 dB at amplitude 1000, with the offset added on top. Offset 50, for
        // example, then reads 20 + 50 = 70 dB.
        prefs.edit().putFloat("calibrationDb", 60).putFloat("calibrationX", 1000).commit();
        offset(offset);
        ShadowMicrophone.play(10);
        return Start.launch();
    }

    @Test
    public void liveMeterShowsRoundedPeakLoudnessAndNeedle() {
        // 54.90 dB, 63.97 dB, then 60.92 dB on
        ShadowMicrophone.play(1, 400, 1137, 800);
        MainActivity activity = Start.launch();
        // 1650 ms is just past the first peak at 1600 ms.
        idle(1650);
        assertEquals("64", text(activity.decibels));
        assertEquals(".0", text(activity.decimalText));
        assertEquals("Moderate", text(activity.loudnessText));
        // 800 is 6.02 dB above 400, 1137 is 9.07 dB above: 6.02 / 9.07 * 180 - 90
        assertEquals(29.4, activity.needle.getRotation(), 0.1);
    }

    @Test
    public void maxShownAbove70WithinThreeDbOfStoredAbsoluteMax() {
        prefs.edit().putFloat("absoluteMax", 72).commit();
        // Offset 50 puts the reading at 70 dB.
        MainActivity activity = launchAt20dB(50);
        idle(1650);
        // 70 is within 3 dB of 72, but the graph max is not above 70
        assertEquals("70", text(activity.decibels));
        offset(51);
        // One more peak interval. 71 dB is above 70 and above 72 - 3 = 69, so the text turns to
        // Max and the unit and decimal are hidden.
        idle(1100);
        assertEquals("Max", text(activity.decibels));
        assertEquals(View.GONE, activity.unitText.getVisibility());
        assertEquals(View.GONE, activity.decimalText.getVisibility());
        offset(49);
        idle(1100);
        // graph max 71 now, but 69 is not above 72 - 3
        assertEquals("69", text(activity.decibels));
        assertEquals(View.VISIBLE, activity.unitText.getVisibility());
        assertEquals(View.VISIBLE, activity.decimalText.getVisibility());
    }

    @Test
    public void loudnessWordChangesAtEachBoundary() {
        // The expected readings are 24, 25, 35, 45, 65, 75 and 85 dB, each paired with the word at
        // the same index. 24 and 25 sit on either side of the step from Silent to Quiet.
        int[] offsets = {4, 5, 15, 25, 45, 55, 65};
        String[] words = {"Silent", "Quiet", "Faint", "Moderate", "Loud", "Very loud", "Extremely loud"};
        MainActivity activity = launchAt20dB(offsets[0]);
        for (int i = 0; i < offsets.length; i++) {
            offset(offsets[i]);
            // The first wait reaches the first peak. Each later wait moves to the next peak, which
            // picks up the new offset.
            idle(i == 0 ? 1650 : 1100);
            assertEquals(20 + offsets[i] + " dB", words[i], text(activity.loudnessText));
        }
    }

    @Test
    public void calibrationAndOffsetSetTheReading() {
        // uncalibrated, amplitude 1000 reads 62.85 dB
        prefs.edit().putFloat("calibrationDb", 50).putFloat("calibrationX", 1000).commit();
        offset(3);
        ShadowMicrophone.play(1000);
        MainActivity activity = Start.launch();
        idle(1650);
        // Amplitude 1000 is the calibration point, so it reads the calibrated 50 dB plus offset 3,
        // which gives 53.0.
        assertEquals("53", text(activity.decibels));
        assertEquals(".0", text(activity.decimalText));
    }

    @Test
    public void steadyLevelLeavesTheNeedleWhereItIs() {
        ShadowMicrophone.play(1000);
        MainActivity activity = Start.launch();
        // Read before any sampling has happened, so the needle must end exactly where launch left
        // it.
        float start = activity.needle.getRotation();
        idle(3000);
        assertEquals(start, activity.needle.getRotation(), 0);
    }

    @Test
    public void zeroAmplitudeReadingIsDropped() {
        ShadowMicrophone.play(0);
        Start.launch();
        idle(1650);
        // A zero amplitude adds nothing to recentVolumes.
        assertTrue(MainService.recentVolumes.isEmpty());
        // reference level 0.5: the correction makes a zero amplitude negative
        prefs.edit().putFloat("calibrationDb", 60).putFloat("calibrationX", 500).commit();
        // A second launch within the same test. recentVolumes is still empty from the first
        // launch, so any reading taken here would show.
        Start.launch();
        idle(1650);
        assertTrue(MainService.recentVolumes.isEmpty());
    }

    @Test
    public void destroyedServicePostsNothingMore() {
        // One service is destroyed during its start delay and the other after readings have begun.
        // Both must leave no task queued on the main looper, which getNextScheduledTaskTime
        // reports as Duration.ZERO.
        ServiceController<MainService> starting = Robolectric.buildService(MainService.class).create();
        idle(500);
        starting.destroy();
        ServiceController<MainService> sampling = Robolectric.buildService(MainService.class).create();
        idle(1500);
        sampling.destroy();
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
