/*
 * Robolectric tests of SettingsActivity opened from the main screen. They check the defaults it
 * shows, the preference keys its buttons write (triggerActive, triggerThreshold, recordAudio,
 * mode), the floor on the minutes value, and that the main graph picks up a new mode only when
 * MainActivity resumes. MainService readings are static and are cleared before each test.
 */
package sound.meter.customviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sound.meter.R;
import sound.meter.Start;
import sound.meter.activities.MainActivity;
import sound.meter.activities.SettingsActivity;
import sound.meter.services.MainService;
import sound.meter.stubs.ShadowMicrophone;

// In this package to read what the graph shows.
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    SharedPreferences prefs;

    @Before
    public void setUp() {
        // These are static, so readings left by another test would change the graph data compared
        // below.
        MainService.recentVolumes.clear();
        MainService.peakVolume = 0;
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("soundMeter", 0);
    }

    private static Activity open(MainActivity main) {
        main.findViewById(R.id.btSettings).performClick();
        return Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void settingsWriteWhatServiceAndGraphReadAndGraphFollowsOnReturn() {
        // all read within the 40 s, so none is left for the next test
        for (int i = 0; i < 190; i++) ShadowMicrophone.play(1000, 100);
        MainActivity main = Start.launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        Activity settings = open(main);
        // Pausing the main screen here lets the test show that the graph keeps its old buckets
        // until the resume below.
        Start.main.pause();
        assertFalse(((CheckBox) settings.findViewById(R.id.cbTrigger)).isChecked());
        assertEquals("80.0 dB", text(settings, R.id.tvThreshold));
        assertEquals("1 min", text(settings, R.id.tvMinutes));
        assertTrue(((RadioButton) settings.findViewById(R.id.rbMax)).isChecked());

        settings.findViewById(R.id.cbTrigger).performClick();
        // Each threshold press adds 1 dB, so 80 becomes 82.0; one minutes press makes 2, stored as
        // recordAudio, and rbMin stores mode 2.
        settings.findViewById(R.id.cbThresholdUp).performClick();
        settings.findViewById(R.id.cbThresholdUp).performClick();
        settings.findViewById(R.id.cbMinutesUp).performClick();
        settings.findViewById(R.id.rbMin).performClick();
        assertTrue(prefs.getBoolean("triggerActive", false));
        assertEquals(82.0f, prefs.getFloat("triggerThreshold", 0), 0);
        assertEquals(2, prefs.getInt("recordAudio", 0));
        assertEquals(2, prefs.getInt("mode", 0));
        assertEquals("82.0 dB", text(settings, R.id.tvThreshold));
        assertEquals("2 min", text(settings, R.id.tvMinutes));
        settings.findViewById(R.id.btOk).performClick();
        assertTrue(settings.isFinishing());

        // over 36 s, so buckets of two readings
        ArrayList<Float> minimums = new ArrayList<>();
        ArrayList<Float> readings = MainService.recentVolumes;
        // Pairs readings 0–1, 2–3 and so on and keeps the lower of each pair, matching mode 2 with
        // two readings per bucket; an odd last reading is left out because i + 1 must still be
        // inside the list.
        for (int i = 0; i + 1 < readings.size(); i += 2) minimums.add(Math.min(readings.get(i), readings.get(i + 1)));
        // Before the resume the graph still shows what it built under the old mode, so it must
        // differ from the minimums.
        assertFalse(minimums.equals(main.volumeGraph.displayData.subList(0, minimums.size())));
        Start.main.resume();
        assertEquals(minimums, main.volumeGraph.displayData.subList(0, minimums.size()));
    }

    @Test
    public void minutesStepDownStopsAtOne() {
        Activity settings = open(Start.launch());
        settings.findViewById(R.id.cbMinutesUp).performClick();
        // Up then down returns to 1, and the second down press leaves it at 1 in both the
        // preference and the label.
        settings.findViewById(R.id.cbMinutesDown).performClick();
        settings.findViewById(R.id.cbMinutesDown).performClick();
        assertEquals(1, prefs.getInt("recordAudio", 0));
        assertEquals("1 min", text(settings, R.id.tvMinutes));
    }
}
