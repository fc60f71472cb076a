/*
 * Settings screen that stores four values in the soundMeter preferences: whether the recording
 * trigger is on, its threshold in dB, the recording length in minutes and the graph mode. Each
 * control writes its value the moment it is used. The numeric buttons then call updateLabels,
 * which formats the two numbers by reading back what was just stored. OK only closes the screen,
 * because nothing waits to be saved.
 */
package sound.meter.activities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.Locale;

import sound.meter.R;

/**
 * Writes the preferences that MainService (trigger recording) and VolumeGraphView (mode) read,
 * with the same defaults as those readers.
 */
public class SettingsActivity extends Activity {
    SharedPreferences prefs;
    CheckBox triggerBox = null;
    CheckBox thresholdUpBox = null;
    CheckBox thresholdDownBox = null;
    TextView thresholdText = null;
    CheckBox minutesUpBox = null;
    CheckBox minutesDownBox = null;
    TextView minutesText = null;
    RadioGroup modeGroup = null;
    Button okButton = null;
    // The radio buttons in the order of the "mode" values 0 to 3.
    final int[] modeButtons = {R.id.rbMax, R.id.rbAverage, R.id.rbMin, R.id.rbLast30};

    private void updateLabels() {
        // The defaults of 80 dB and 1 minute match the ones the buttons use, so on first start the
        // labels read "80.0 dB" and "1 min".
        thresholdText.setText(String.format(Locale.getDefault(), "%.1f dB", prefs.getFloat("triggerThreshold", 80.0f)));
        minutesText.setText(String.format(Locale.getDefault(), "%d min", prefs.getInt("recordAudio", 1)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Init shared preferences
        prefs = getSharedPreferences("soundMeter", Context.MODE_PRIVATE);

        // Init controls
        triggerBox = findViewById(R.id.cbTrigger);
        thresholdUpBox = findViewById(R.id.cbThresholdUp);
        thresholdDownBox = findViewById(R.id.cbThresholdDown);
        thresholdText = findViewById(R.id.tvThreshold);
        minutesUpBox = findViewById(R.id.cbMinutesUp);
        minutesDownBox = findViewById(R.id.cbMinutesDown);
        minutesText = findViewById(R.id.tvMinutes);
        modeGroup = findViewById(R.id.rgMode);
        okButton = findViewById(R.id.btOk);

        // Show the stored values
        updateLabels();
        triggerBox.setChecked(prefs.getBoolean("triggerActive", false));
        // The stored mode indexes modeButtons directly, so it must lie between 0 and 3. The check
        // runs before the listener is set, so showing the stored mode does not write it back.
        modeGroup.check(modeButtons[prefs.getInt("mode", 0)]);

        // Listeners
        triggerBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prefs.edit().putBoolean("triggerActive", triggerBox.isChecked()).apply();
            }
        });
        thresholdUpBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // apply writes to disk in the background but updates the in-memory values at once,
                // so updateLabels already sees the new value: 80.0 becomes 81.0 dB.
                prefs.edit().putFloat("triggerThreshold", prefs.getFloat("triggerThreshold", 80.0f) + 1).apply();
                updateLabels();
            }
        });
        thresholdDownBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click lowers the stored threshold by exactly 1 dB, for example from 80.0 to
                // 79.0.
                prefs.edit().putFloat("triggerThreshold", prefs.getFloat("triggerThreshold", 80.0f) - 1).apply();
                updateLabels();
            }
        });
        minutesUpBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click adds one minute, so from the default of 1 the first click stores 2.
                prefs.edit().putInt("recordAudio", prefs.getInt("recordAudio", 1) + 1).apply();
                updateLabels();
            }
        });
        minutesDownBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A recording lasts at least one minute.
                if (prefs.getInt("recordAudio", 1) <= 1) return;
                prefs.edit().putInt("recordAudio", prefs.getInt("recordAudio", 1) - 1).apply();
                updateLabels();
            }
        });
        modeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Maps the checked button's id back to its index. An id not in modeButtons, such
                // as -1 when the group is cleared, writes nothing.
                for (int mode = 0; mode < modeButtons.length; mode++) {
                    if (modeButtons[mode] == checkedId) {
                        prefs.edit().putInt("mode", mode).apply();
                    }
                }
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
