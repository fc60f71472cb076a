/*
 * Robolectric tests of VolumeGraphView at hdpi. Each view reads the mode preference, and setData
 * turns readings between a start and end time into displayData. Modes 0, 1 and 2 keep the maximum,
 * average or minimum of each bucket, with more readings per bucket as the span grows, while mode 3
 * shows a recent raw window. The tests also cover axis rounding, the touch cursor, the 16:9
 * measure, incremental updates matching a full rebuild, and the absoluteMax preference.
 */
package sound.meter.customviews;

import static android.view.View.MeasureSpec.AT_MOST;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCanvas;

// hdpi: density 1.5, so the geometry below also guards densityDpi / 160f.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "hdpi")
public class VolumeGraphViewTest {
    /**
     * Readings start at 10:00 local time, so the time labels can be checked by their hour and
     * minute prefix.
     */
    static final long T = new GregorianCalendar(2024, 0, 1, 10, 0).getTimeInMillis();
    SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("soundMeter", 0);
    }

    /**
     * Stores the mode before the view is built; leavingMode3Rebuilds shows it is read again on
     * each setData. The 1600 px exact width gives a 900 px height.
     */
    private VolumeGraphView view(int mode) {
        prefs.edit().putInt("mode", mode).commit();
        VolumeGraphView v = new VolumeGraphView(RuntimeEnvironment.getApplication());
        v.measure(makeMeasureSpec(1600, EXACTLY), makeMeasureSpec(1200, AT_MOST));
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        return v;
    }

    private ArrayList<Float> show(int mode, long ms, ArrayList<Float> dB) {
        VolumeGraphView v = view(mode);
        v.setData(dB, T, T + ms);
        return v.displayData;
    }

    private static ArrayList<Float> list(Float... dB) {
        return new ArrayList<>(Arrays.asList(dB));
    }

    private static ArrayList<Float> ramp(int n) {
        ArrayList<Float> d = new ArrayList<>();
        // Values cycle 40, 43, ... 58 every seven readings, so neighbouring buckets differ.
        for (int i = 0; i < n; i++) d.add(40f + i % 7 * 3);
        return d;
    }

    /**
     * Joins each text drawn on a Robolectric canvas with '|', so a test can match labels that were
     * drawn one after another.
     */
    private static String drawn(VolumeGraphView v) {
        Canvas c = new Canvas();
        v.draw(c);
        ShadowCanvas s = shadowOf(c);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.getTextHistoryCount(); i++) b.append(s.getDrawnTextEvent(i).text).append('|');
        return b.toString();
    }

    @Test
    public void modesAggregateBucketsSizedByDuration() {
        ArrayList<Float> d = list(50f, 60f, 40f, 80f, 45f);
        // Over 35 s each reading is its own bucket; 36 s and 71 s give pairs, for example max(50,
        // 60) = 60 and max(40, 80) = 80, and 108 s gives threes, (50 + 60 + 40) / 3 = 50. A short
        // last bucket aggregates what it has: 45 alone, or (80 + 45) / 2 = 62.5.
        assertEquals(d, show(0, 35000, d));
        assertEquals(list(60f, 80f, 45f), show(0, 36000, d));
        assertEquals(list(55f, 60f, 45f), show(1, 71000, d));
        assertEquals(list(50f, 40f, 45f), show(2, 36000, d));
        assertEquals(list(50f, 62.5f), show(1, 108000, d));
    }

    @Test
    public void mode3ShowsLast30sRawWithWindowLabels() {
        ArrayList<Float> d = ramp(400);
        VolumeGraphView v = view(3);
        v.setData(d, T, T + 100000);
        // Over 100 s, mode 3 keeps the last 300 of 400 readings unbucketed, and its window starts
        // 30 s before the end at 10:01:10.
        assertEquals(d.subList(100, 400), v.displayData);
        assertEquals(T + 70000, v.windowStart);
        assertTrue(v.startLabel, v.startLabel.startsWith("10:01"));
        assertTrue(v.endLabel, v.endLabel.startsWith("10:01"));
        assertEquals("30 sec", v.durationLabel);
        v.setData(list(50f), T, T + 20000);
        assertEquals(T, v.windowStart);
        assertEquals("20 sec", v.durationLabel);
        v = view(0);
        v.setData(d, T, T + 100000);
        assertTrue(v.startLabel, v.startLabel.startsWith("10:00"));
        assertEquals("1 min 40 sec", v.durationLabel);
    }

    @Test
    public void axisEndsRoundToTensWithGridLines() {
        VolumeGraphView v = view(0);
        v.setData(list(43.6f, 66.5f), T, T + 1000);
        // axisMax and axisMin are static, so they are shared by every view. Here 43.6 to 66.5
        // gives a 40 to 70 axis and 49.6 to 50.4 gives 50 to 60; gridDivisions is the number of 10
        // dB bands less one in both cases.
        assertEquals(70f, VolumeGraphView.axisMax, 0);
        assertEquals(40f, VolumeGraphView.axisMin, 0);
        assertEquals(2, v.gridDivisions);
        v.setData(list(50.4f, 49.6f), T, T + 1000);
        assertEquals(60f, VolumeGraphView.axisMax, 0);
        assertEquals(50f, VolumeGraphView.axisMin, 0);
        assertEquals(0, v.gridDivisions);
    }

    @Test
    public void touchTogglesVerticalAndHorizontalCursor() {
        ArrayList<Float> d = new ArrayList<>();
        for (int i = 0; i <= 10; i++) d.add(40f + i);
        VolumeGraphView v = view(0);
        v.setData(d, T, T + 10000);
        // 67.5 px is 45 dp at this density.
        assertEquals(67.5f, v.graphLeft, 0);
        float x = v.graphLeft + v.graphWidth * 0.3f;
        float y = v.graphBottom - (v.graphBottom - v.graphTop) * 0.45f;
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0));
        // The first touch reads the value at x: 30% of ten intervals lands on 43. The second touch
        // reads the level at y, 44.5, 45% of the way up a 40 to 50 range, then the time on each
        // side of it; after 5 s without touches the cursor is gone.
        assertEquals(1, v.touchCount);
        assertTrue(drawn(v).contains("|43.00 dB|"));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        assertEquals(2, v.touchCount);
        String s = drawn(v);
        assertTrue(s, s.contains("|44.5 dB|0 h 0 min 5 sec (56%)|0 h 0 min 4 sec (44%)|"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertFalse(drawn(v).contains("44.5"));
    }

    @Test
    public void measuresSixteenByNine() {
        VolumeGraphView v = view(0);
        assertEquals(900, v.getMeasuredHeight());
        // A 450 px height cap wins over the exact 1600 px width: the view keeps 16:9 and measures
        // 800 by 450.
        v.measure(makeMeasureSpec(1600, EXACTLY), makeMeasureSpec(450, AT_MOST));
        assertEquals(800, v.getMeasuredWidth());
        assertEquals(450, v.getMeasuredHeight());
    }

    @Test
    public void appendedReadingsMatchFullRebuild() {
        for (int mode = 0; mode < 3; mode++) {
            VolumeGraphView v = view(mode);
            ArrayList<Float> d = new ArrayList<>();
            for (Float f : ramp(30)) {
                d.add(f);
                // Each reading appended, with the end time growing 100 ms per reading, must give
                // the same buckets as a fresh view built from the whole list.
                v.setData(d, T, T + 40000 + d.size() * 100);
                assertEquals(show(mode, 40000 + d.size() * 100, d), v.displayData);
            }
        }
    }

    @Test
    public void leavingMode3Rebuilds() {
        for (int n : new int[] {404, 203}) {
            VolumeGraphView v = view(0);
            ArrayList<Float> d = ramp(n);
            v.setData(d, T, T + 40000);
            prefs.edit().putInt("mode", 3).commit();
            // The mode is reread on each call; switching to mode 3 and back must rebuild the
            // mode-0 buckets, for both an even and an odd reading count.
            v.setData(d, T, T + 40000);
            prefs.edit().putInt("mode", 0).commit();
            v.setData(d, T, T + 40000);
            assertEquals(show(0, 40000, d), v.displayData);
        }
    }

    @Test
    public void absoluteMaxOnlyRaised() {
        VolumeGraphView v = view(0);
        v.setData(list(79f), T, T + 1000);
        // 79 leaves the key unset, 85 writes it, and the later 82 does not lower it.
        assertFalse(prefs.contains("absoluteMax"));
        v.setData(list(85f), T, T + 1000);
        v.setData(list(82f), T, T + 1000);
        assertEquals(85f, prefs.getFloat("absoluteMax", 0), 0);
    }
}
