/*
 * Lets the user correct the meter's reading in two ways, both stored in the "soundMeter"
 * preferences. The up/down boxes shift a whole-decibel "offset", shown live against the level that
 * LevelNotifier reports. The calibration section picks a reference level. Start then samples the
 * peak for five seconds and stores that peak together with the reference, dropping "absoluteMax".
 * A reset, a finished calibration and a tap outside the panel each close the screen through
 * finishWithResult.
 */
package sound.meter.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.common.util.LevelNotifier;

import java.util.Locale;

import sound.meter.R;
import sound.meter.services.MainService;

public class CalibrationActivity extends Activity implements LevelNotifier.Listener {
    SharedPreferences prefs;
    LinearLayout mainLayout = null;
    LinearLayout calSoundLayout = null;
    CheckBox upCalSoundBox = null;
    CheckBox downCalSoundBox = null;
    TextView dbCalSoundText = null;
    CheckBox startCalSoundBox = null;
    /**
     * Set by Start and cleared by the delayed run; while it is true, onLevelChanged folds each
     * peak into peakDb.
     */
    Boolean calibrating = false;
    float defaultDb = 60f;
    Button resetButton = null;
    LinearLayout contentLayout = null;
    CheckBox upBox = null;
    CheckBox downBox = null;
    TextView beforeText = null;
    TextView offsetText = null;
    TextView afterText = null;
    /**
     * False on the first level callback after Start, so that callback's peak is skipped; because
     * peakDb starts at 0, only positive peaks are ever kept.
     */
    boolean hasReading = false;
    double peakDb = 0;
    /**
     * Last level shown, kept so that an offset change can redraw the corrected value without
     * waiting for a new reading.
     */
    float currentDb = 0;
    // Runs the calibration 5 s after Start; cleared at destroy so it never outlives the screen.
    Handler handler = new Handler();

    /**
     * Each exit this screen triggers reports RESULT_OK with an empty intent, so the caller cannot
     * tell a reset from a calibration or a plain close.
     */
    private void finishWithResult() {
        setResult(Activity.RESULT_OK, new Intent());
        finish();
    }

    private void updateOffsetLabels() {
        // The "+" is added only for zero and positive offsets because a negative int already
        // prints its minus sign: 3 gives "+3 dB", -2 gives "-2 dB", 0 gives "+0 dB".
        offsetText.setText(String.format(Locale.getDefault(), "%s%d dB", (prefs.getInt("offset", 0) >= 0 ? "+" : ""), prefs.getInt("offset", 0)));
        afterText.setText(String.format(Locale.getDefault(), "= %.1f dB", currentDb + prefs.getInt("offset", 0)));
    }

    private void updateCalibrationLabel() {
        dbCalSoundText.setText(String.format(Locale.getDefault(), "%.1f dB", prefs.getFloat("calibrationDbSettings", 60f)));
    }

    @Override
    public void onLevelChanged(float level, double peak) {
        if (calibrating) {
            // The first callback after Start only sets hasReading; after that a larger peak
            // replaces peakDb, so peaks 72, 75, 71 arriving in that order leave 75, with the 72
            // skipped.
            if (hasReading && peak > peakDb)
                peakDb = peak;
            hasReading = true;
        }
        // -1 is taken as no reading: both level texts are hidden and currentDb keeps its previous
        // value.
        if (level == -1) {
            beforeText.setVisibility(View.GONE);
            afterText.setVisibility(View.GONE);
        } else {
            beforeText.setVisibility(View.VISIBLE);
            afterText.setVisibility(View.VISIBLE);
            beforeText.setText(String.format(Locale.getDefault(), "%.1f dB", level));
            currentDb = level;
            updateOffsetLabels();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calibration);

        // Init calibration content layout
        calSoundLayout = findViewById(R.id.llContentCalSound);

        // Init calibration controls
        upCalSoundBox = findViewById(R.id.cbUpCalSound);
        downCalSoundBox = findViewById(R.id.cbDownCalSound);
        dbCalSoundText = findViewById(R.id.tvDbCalSound);
        startCalSoundBox = findViewById(R.id.cbStartCalSound);

        // Reset button
        resetButton = findViewById(R.id.btReset);

        // Init other controls
        upBox = findViewById(R.id.cbUp);
        downBox = findViewById(R.id.cbDown);
        beforeText = findViewById(R.id.tvBefore);
        offsetText = findViewById(R.id.tvOffset);
        afterText = findViewById(R.id.tvAfter);

        // Init layouts
        contentLayout = findViewById(R.id.llContent);
        mainLayout = findViewById(R.id.llMain);

        // Set animation for activity
        overridePendingTransition(R.anim.stay_still, R.anim.stay_still);

        // Init shared preferences
        prefs = getSharedPreferences("soundMeter", Context.MODE_PRIVATE);

        // Update labels
        updateCalibrationLabel();

        // Set visibility of reset button
        if (prefs.getFloat("calibrationDb", 0) == 0) {
            resetButton.setVisibility(View.GONE);
        }else{
            resetButton.setText(String.format(Locale.getDefault(), "Reset calibration (%.2f)", prefs.getFloat("calibrationDb", 0)));
        }

        // Listeners
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset removes "absoluteMax" and writes 0 to "calibrationDb" rather than removing
                // it; "calibrationX" and the chosen reference stay as they were.
                prefs.edit().remove("absoluteMax").apply();
                prefs.edit().putFloat("calibrationDb", 0).apply();
                resetButton.setVisibility(View.GONE);
                Toast.makeText(getBaseContext(), getResources().getString(android.R.string.ok), Toast.LENGTH_SHORT).show();
                finishWithResult();
            }
        });

        startCalSoundBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starting needs the box checked and no run pending, so a second tap cannot queue
                // another run; unchecking during the five seconds does not cancel it.
                if (startCalSoundBox.isChecked() && !calibrating) {
                    calibrating = true;
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            // Apply
                            prefs.edit().remove("absoluteMax").apply();
                            prefs.edit().putFloat("calibrationDb", prefs.getFloat("calibrationDbSettings", defaultDb)).apply();
                            prefs.edit().putFloat("calibrationX", (float) peakDb).apply();

                            // Clear calibrating
                            hasReading = false;
                            calibrating = false;
                            peakDb = 0;

                            // Update check box
                            startCalSoundBox.setChecked(false);

                            // Toast
                            Toast.makeText(getBaseContext(), getResources().getString(android.R.string.ok), Toast.LENGTH_SHORT).show();

                            // Reset button text
                            resetButton.setText(String.format(Locale.getDefault(), "Reset calibration (%.2f dB)", prefs.getFloat("calibrationDb", 0f)));
                            resetButton.setVisibility(View.VISIBLE);
                            finishWithResult();
                        }
                    }, 5000);
                }
            }
        });
        upCalSoundBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap steps the reference by 1 dB and a long press by 0.1 dB, so 60 becomes 61
                // or 60.1.
                prefs.edit().putFloat("calibrationDbSettings", prefs.getFloat("calibrationDbSettings", defaultDb) + 1).apply();
                updateCalibrationLabel();
            }
        });
        upCalSoundBox.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                prefs.edit().putFloat("calibrationDbSettings", prefs.getFloat("calibrationDbSettings", defaultDb) + 0.1f).apply();
                updateCalibrationLabel();
                // Returning true consumes the long press, so the tap handler does not also add 1.
                return true;
            }
        });
        downCalSoundBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap refuses to step below 1: at 1.5 it does nothing, and at 2.0 it leaves 1.0.
                if(prefs.getFloat("calibrationDbSettings", defaultDb)<2f) return;
                prefs.edit().putFloat("calibrationDbSettings", prefs.getFloat("calibrationDbSettings", defaultDb) - 1).apply();
                updateCalibrationLabel();
            }
        });
        downCalSoundBox.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press stops once the value is under 1.1: at 1.05 it does nothing, and at
                // 1.2 it leaves about 1.1.
                if(prefs.getFloat("calibrationDbSettings", defaultDb)<1.1f) return true;
                prefs.edit().putFloat("calibrationDbSettings", prefs.getFloat("calibrationDbSettings", defaultDb) - 0.1f).apply();
                updateCalibrationLabel();
                return true;
            }
        });
        // Exit when tapping outside of dialog
        mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult();
            }
        });
        upBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The offset is a whole number of dB; it is saved at once, and the labels redraw
                // from currentDb.
                prefs.edit().putInt("offset", prefs.getInt("offset", 0) + 1).apply();
                updateOffsetLabels();
            }
        });
        downBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prefs.edit().putInt("offset", prefs.getInt("offset", 0) - 1).apply();
                updateOffsetLabels();
            }
        });

        LevelNotifier.register(this);
        // Seeds the labels before the first callback. The service peak minus the offset is shown
        // as the raw level, so the corrected line shows the peak itself: a peak of 70 with an
        // offset of 3 shows 67.0 and "= 70.0 dB". The peak argument 0 is ignored because
        // calibrating is still false.
        onLevelChanged(MainService.peakVolume - prefs.getInt("offset", 0), 0);

        // Keep clicks on the content from reaching the outer layout
        contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        calSoundLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        //nightmode
        if(prefs.getBoolean("nightmode", true)) {
            // Night mode counts as on when the key was never saved, so the dark background is the
            // default.
            contentLayout.setBackground(getResources().getDrawable(R.drawable.popup_bg_dark));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the notifier and a pending calibration from calling into this activity once its
        // views are gone.
        LevelNotifier.unregister(this);
        handler.removeCallbacksAndMessages(null);
    }
}
