/*
 * Drives the whole app under Robolectric. launch grants the microphone, creates MainService and
 * registers its binder for MainActivity's bindService. It then launches MainActivity from a
 * launcher intent and idles the main looper until the connection exists. run feeds
 * ShadowMicrophone the amplitudes from a system property, lets the app's clock run and prints the
 * main screen's readings and needle angle. The tests reuse launch to get a connected main screen.
 */
package sound.meter;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import sound.meter.activities.MainActivity;
import sound.meter.services.MainService;
import sound.meter.stubs.ShadowMicrophone;

/**
 * Starts the app in its host here, Robolectric, as the launcher would:
 * mvn -q test -Dtest=Start -Damplitudes=1000,2000 -Dseconds=3
 * The microphone stand-in plays the amplitudes, the app's clock runs the seconds, and what the
 * main screen then shows is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /** The launched main screen's lifecycle, as the host drives it. */
    public static ActivityController<MainActivity> main;

    /**
     * The host's part: the microphone granted, MainService created and bound for real, then
     * MainActivity launched and laid out.
     */
    public static MainActivity launch() {
        Application application = RuntimeEnvironment.getApplication();
        // Granted before launch, so MainActivity binds at once instead of asking for the
        // permission.
        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainService service = Robolectric.buildService(MainService.class).create().get();
        Intent bind = new Intent(application, MainService.class);
        // Registers this created service's binder for the bind intent, so MainActivity's
        // bindService connects to this very instance.
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(application, MainService.class), service.onBind(bind));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(application, MainActivity.class);
        // setup takes the activity through create, start and resume to a visible, laid-out screen.
        main = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        MainActivity activity = main.get();
        // Runs the queued onServiceConnected, so the returned activity already holds its service.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void run() {
        // The default is a single amplitude of 1000. A value such as "1000, 2000" is split at
        // commas and trimmed.
        for (String amplitude : System.getProperty("amplitudes", "1000").split(",")) {
            ShadowMicrophone.play(Integer.parseInt(amplitude.trim()));
        }
        MainActivity activity = launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(System.getProperty("seconds", "3"))));
        System.out.println(String.format(Locale.US, "%s%s dB  %s  max %s  average %s  min %s  needle %.1f°",
                activity.decibels.getText(), activity.decimalText.getText(), activity.loudnessText.getText(),
                activity.maxDecibels.getText(), activity.averageDecibels.getText(), activity.minDecibels.getText(),
                activity.needle.getRotation()));
    }
}
