/*
 * Tests trigger recording, the recordings list and FilesActivity's permission flow under
 * Robolectric. setUp resets MainService's static readings and turns triggerActive on. mic launches
 * a main screen and reaches into its bound service's recorder by reflection, so the tests can
 * watch its output path, format and state while the main looper is idled in steps. The later
 * helpers answer permission requests the way the system does and count the files that
 * FilesActivity lists.
 */
package sound.meter;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static sound.meter.services.MainService.recentVolumes;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import sound.meter.activities.FilesActivity;
import sound.meter.services.MainService;
import sound.meter.stubs.ShadowMicrophone;

@RunWith(RobolectricTestRunner.class)
public class RecordingsTest {
    /**
     * The folder that recordings go to and that the file list reads. The tests create it, fill it
     * or block it.
     */
    final File dir = new File(Environment.getExternalStorageDirectory(), "SoundMeter/Audio");

    @Before
    public void setUp() {
        recentVolumes.clear();
        MainService.peakVolume = 0;
        app().getSharedPreferences("soundMeter", 0).edit().putBoolean("triggerActive", true).commit();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static Object field(Object o, String name) throws Exception {
        // getDeclaredField finds only fields declared on the object's own class, not inherited
        // ones.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    // the recorder of the service bound by a launched main screen
    static ShadowMediaRecorder mic() throws Exception {
        // Each call launches a fresh main screen, so every test calls it once and keeps the shadow
        // it returns.
        return Shadow.extract(field(field(Start.launch(), "service"), "recorder"));
    }

    @Test
    public void loudReadingsRecordOnceForOneMinuteThenMeteringGoesOn() throws Exception {
        shadowOf(app()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        ShadowMicrophone.play(20000); // 88.9 dB, above the default 80, on every read
        ShadowMediaRecorder mic = mic();
        idle(1300); // start delay, then the first tick
        String path = mic.getOutputPath();
        // The loud first tick has switched the recorder to an MPEG_4 file with AAC audio inside
        // dir.
        assertEquals(MediaRecorder.OutputFormat.MPEG_4, mic.getOutputFormat());
        assertEquals(MediaRecorder.AudioEncoder.AAC, mic.getAudioEncoder());
        assertTrue(path, path.startsWith(dir + "/audio-") && path.endsWith(".mp3"));
        assertTrue(new File(path).delete()); // a second start would create it again
        // 61,200 ms have now passed, just under a minute after the recording began at 1,300 ms, so
        // it must still be running.
        idle(59_900); // ~580 more loud ticks while recording
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, mic.getState());
        assertEquals(path, mic.getOutputPath());
        // The empty folder shows that no second recording started, although every tick stayed
        // loud.
        assertArrayEquals(new String[0], dir.list());
        int readings = recentVolumes.size();
        // Over 500 readings show that metering kept adding to recentVolumes while the recording
        // ran.
        assertTrue(readings > 500);
        ShadowMicrophone.play(1000);
        // At 61,400 ms, past the minute, the recorder is back on dev/null as THREE_GPP and still
        // running.
        idle(200);
        assertEquals("dev/null", mic.getOutputPath());
        assertEquals(MediaRecorder.OutputFormat.THREE_GPP, mic.getOutputFormat());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, mic.getState());
        idle(2000);
        // More than five new readings in two seconds show that metering carried on.
        assertTrue(recentVolumes.size() > readings + 5);
    }

    @Test
    public void aRecordingThatCannotStartLeavesMeteringOn() throws Exception {
        shadowOf(app()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // a file where the folder should be: the recording's output can't be created
        assertTrue(dir.getParentFile().createNewFile());
        ShadowMicrophone.play(20000);
        ShadowMediaRecorder mic = mic();
        idle(62_000); // past the minute that a recording would last
        assertEquals("dev/null", mic.getOutputPath());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, mic.getState());
        // Over 40 readings across 62 s show that the failed start did not stop metering.
        assertTrue(recentVolumes.size() > 40);
    }

    @Test
    public void noRecordingWithoutWritePermissionOrBelowTheStoredThreshold() throws Exception {
        // The stored threshold of 90 replaces the default of 80.
        app().getSharedPreferences("soundMeter", 0).edit().putFloat("triggerThreshold", 90).commit();
        ShadowMicrophone.play(30000); // 92.4 dB, but no write permission
        ShadowMediaRecorder mic = mic();
        // Two seconds of readings above 90 dB, during which writing is not allowed.
        idle(2000);
        shadowOf(app()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        ShadowMicrophone.play(20000); // 88.9 dB: above the default 80, below the stored 90
        idle(1000);
        assertEquals("dev/null", mic.getOutputPath());
        assertFalse(dir.exists());
        // The first reading shows the level really exceeded 90 while writing was refused. The last
        // shows the later level sat between 80 and 90, so only permission and the stored threshold
        // kept recording off.
        float last = recentVolumes.get(recentVolumes.size() - 1);
        assertTrue(recentVolumes.get(0) > 90 && last > 80 && last < 90);
    }

    @Test
    public void recordingsButtonListsTheFilesByName() throws Exception {
        shadowOf(app()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        assertTrue(dir.mkdirs() && new File(dir, "a.mp3").createNewFile() && new File(dir, "b.mp3").createNewFile());
        Activity main = Start.launch();
        // The click only records the intent on the shadow, so the test takes it from there to
        // start FilesActivity itself.
        main.findViewById(R.id.btRecordings).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        RecyclerView list = Robolectric.buildActivity(FilesActivity.class, open).setup().get().findViewById(R.id.rvFiles);
        // RecyclerView creates its row views only in a layout pass, so it is measured and laid out
        // before its children are read.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        String[] names = new String[list.getChildCount()];
        for (int i = 0; i < names.length; i++) names[i] = ((TextView) list.getChildAt(i)).getText().toString();
        // Sorted because the rows follow the folder listing's order, which is not fixed.
        Arrays.sort(names);
        assertArrayEquals(new String[] {"a.mp3", "b.mp3"}, names);
    }

    // delivers the system's answer to the last request; returns what was asked
    static String answer(Activity a, int... result) {
        PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        // Prefix of the two extras that carry the requested names and their results.
        String x = "android.content.pm.extra.REQUEST_PERMISSIONS_";
        // Delivered as a result with code -1, which is RESULT_OK, under the key that Activity
        // routes to onRequestPermissionsResult. An empty results array reads as a cancelled
        // dialog.
        shadowOf(a).internalCallDispatchActivityResult("@android:requestPermissions:", r.requestCode, -1,
                new Intent().putExtra(x + "NAMES", r.requestedPermissions).putExtra(x + "RESULTS", result));
        return String.join(",", r.requestedPermissions);
    }

    static Activity open() {
        // A fresh FilesActivity, taken through create, start and resume.
        return Robolectric.buildActivity(FilesActivity.class).setup().get();
    }

    static int listed(Activity a) {
        return ((RecyclerView) a.findViewById(R.id.rvFiles)).getAdapter().getItemCount();
    }

    @Test
    public void belowApi23FilesAreListedUnaskedAndAnUnreadableFolderListsNone() throws Exception {
        shadowOf(app()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        assertTrue(dir.mkdirs() && new File(dir, "a.mp3").createNewFile());
        int sdk = Build.VERSION.SDK_INT;
        // Below API 23, permissions are granted at install, so FilesActivity lists the files
        // without asking.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            assertEquals(1, listed(open()));
        } finally {
            // SDK_INT is a static field, so it is restored even when the assertion fails.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // the folder's place taken by a file: it exists, but lists as null
        assertTrue(new File(dir, "a.mp3").delete() && dir.delete() && dir.createNewFile());
        // listFiles on a path that is a file returns null, which AudioFilesAdapter shows as an
        // empty list.
        assertEquals(0, listed(open()));
    }

    @Test
    public void readThenWritePermissionIsAskedAndDenialCancelOrOkCloses() {
        Activity a = open();
        // Read is asked for first, and denying it closes the screen.
        assertEquals(READ_EXTERNAL_STORAGE, answer(a, PERMISSION_DENIED));
        assertTrue(a.isFinishing());
        a = open();
        // Each grant is applied to the app before its answer, so the app's permission state
        // matches the answer delivered.
        shadowOf(app()).grantPermissions(READ_EXTERNAL_STORAGE);
        assertEquals(READ_EXTERNAL_STORAGE, answer(a, PERMISSION_GRANTED));
        assertFalse(a.isFinishing());
        shadowOf(app()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        assertEquals(WRITE_EXTERNAL_STORAGE, answer(a, PERMISSION_GRANTED));
        assertTrue(dir.isDirectory()); // listed: the listing makes the folder
        assertFalse(a.isFinishing());
        a.findViewById(R.id.btOk).performClick();
        assertTrue(a.isFinishing());
        shadowOf(app()).denyPermissions(WRITE_EXTERNAL_STORAGE);
        a = open();
        // With write denied, an empty answer, as from a cancelled dialog, also closes the screen.
        assertEquals(WRITE_EXTERNAL_STORAGE, answer(a)); // cancelled
        assertTrue(a.isFinishing());
    }
}
