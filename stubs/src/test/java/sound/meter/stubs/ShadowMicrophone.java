/*
 * Stand-in for the device's microphone under Robolectric, which has none: its MediaRecorder
 * shadow returns 0 for every amplitude. This one plays the amplitudes handed to it, in order, then
 * keeps returning the last, and creates the output file when a recording starts, as a device
 * would. The base shadow keeps the recorder's state, source, format and output path.
 */
package sound.meter.stubs;

import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowMediaRecorder;

@Implements(MediaRecorder.class)
public class ShadowMicrophone extends ShadowMediaRecorder {
    private static final ArrayDeque<Integer> amplitudes = new ArrayDeque<>();
    private static int last = 0;

    public static void play(int... levels) {
        for (int level : levels) amplitudes.add(level);
    }

    @Implementation
    protected int getMaxAmplitude() {
        if (!amplitudes.isEmpty()) last = amplitudes.poll();
        return last;
    }

    @Implementation
    @Override
    protected void start() {
        super.start();
        File file = getOutputPath() == null ? null : new File(getOutputPath());
        // "dev/null" and other paths in folders that do not exist are left alone
        if (file != null && file.getParentFile() != null && file.getParentFile().isDirectory()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Resetter
    public static void resetAmplitudes() {
        amplitudes.clear();
        last = 0;
    }
}
