/*
 * Passes each calibration level and the amplitude that produced it straight to every listener
 * registered with LevelNotifier.
 */
package app.calibration.data;

import app.common.util.LevelNotifier;

/**
 * Feeds the calibration screen: each level and the amplitude that gave it.
 */
public final class CalibrationView {
    public static void addValues(float level, double amplitude) {
        LevelNotifier.notifyLevel(level, amplitude);
    }
}
