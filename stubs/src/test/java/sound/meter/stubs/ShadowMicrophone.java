/*
 * Stand-in for the device's microphone under Robolectric, which has none: its MediaRecorder
 * shadow returns 0 for every amplitude. This one plays the amplitudes handed to it, in order, then
 * keeps returning the last, and creates the output file when a recording starts, as a device
 * would. As on a device, prepare fails when the output file's folder is missing, start needs a
 * prepared recorder and stop a recording one. The base shadow keeps the recorder's state, source,
 * format and output path.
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
        // MediaRecorder throws IllegalStateException before an audio source is set; this ignores
        // the recorder's state.
        if (!amplitudes.isEmpty()) last = amplitudes.poll();
        return last;
    }

    @Implementation
    @Override
    protected void prepare() {
        // a relative path such as "dev/null" starts at the root, the working folder of an app
        if (!new File("/", getOutputPath()).getParentFile().isDirectory()) {
            // MediaRecorder reports a file it cannot open with an IOException from prepare, not
            // IllegalStateException.
            throw new IllegalStateException("cannot open " + getOutputPath());
        }
        super.prepare();
    }

    @Implementation
    @Override
    protected void start() {
        if (getState() != STATE_PREPARED) throw new IllegalStateException("start before prepare");
        super.start();
        File file = getOutputPath() == null ? null : new File(getOutputPath());
        // "dev/null" and other paths in folders that do not exist are left alone
        if (file != null && file.getParentFile() != null && file.getParentFile().isDirectory()) {
            try {
                // The file stays empty, where a device writes the recording into it.
                file.createNewFile();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Implementation
    @Override
    protected void stop() {
        if (getState() != STATE_RECORDING) throw new IllegalStateException("stop without start");
        super.stop();
    }

    @Resetter
    public static void resetAmplitudes() {
        amplitudes.clear();
        last = 0;
    }
}
