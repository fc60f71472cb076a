/*
 * Main meter screen. It looks up the graph, dial, needle and text views, wires four buttons to the
 * other screens and binds to MainService once the microphone permission is held. When the
 * connection comes up, the service is handed this activity, and onDestroy hands it null before
 * unbinding. The views are public fields that are read from outside this class. Returning from
 * calibration with RESULT_OK resets the service's cached reference level, and every resume makes
 * the graph reapply its data.
 */
package sound.meter.activities;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import sound.meter.R;
import sound.meter.customviews.IndicatorView;
import sound.meter.customviews.LegendView;
import sound.meter.customviews.NeedleView;
import sound.meter.customviews.VolumeGraphView;
import sound.meter.services.MainService;

public class MainActivity extends Activity {
    public VolumeGraphView volumeGraph;
    public IndicatorView indicator;
    public NeedleView needle;
    public LegendView legend;
    public TextView maxDecibels;
    public TextView averageDecibels;
    public TextView minDecibels;
    public TextView decibels;
    public TextView unitText;
    public TextView decimalText;
    public TextView loudnessText;
    public Typeface defaultFont = Typeface.DEFAULT;
    public Typeface digitFont = Typeface.MONOSPACE;
    /**
     * Matched in onRequestPermissionsResult to recognise the answer to the microphone request.
     */
    int audioPermissionRequest = 1887;
    /**
     * Matched in onActivityResult to recognise a finished CalibrationActivity.
     */
    int calibrationRequest = 1;
    /**
     * Null until onServiceConnected, and null again after a lost connection or onDestroy, so every
     * use checks it first.
     */
    MainService service = null;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((MainService.LocalBinder) binder).getService();
            // The service learns which activity to update only once the connection exists.
            // onDestroy undoes this by passing null.
            service.setActivity(MainActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this on an unexpected loss of the service, not on unbindService.
            // Dropping the reference makes onActivityResult and onDestroy skip the service.
            service = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        volumeGraph = findViewById(R.id.volumeGraph);
        indicator = findViewById(R.id.indicator);
        needle = findViewById(R.id.needle);
        legend = findViewById(R.id.legend);
        maxDecibels = findViewById(R.id.maxDecibels);
        averageDecibels = findViewById(R.id.averageDecibels);
        minDecibels = findViewById(R.id.minDecibels);
        decibels = findViewById(R.id.decibels);
        unitText = findViewById(R.id.unitText);
        decimalText = findViewById(R.id.decimalText);
        loudnessText = findViewById(R.id.loudnessText);

        findViewById(R.id.btCalibration).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only calibration is started for a result, so that onActivityResult learns it
                // finished. The other three screens return nothing.
                startActivityForResult(new Intent(MainActivity.this, CalibrationActivity.class), calibrationRequest);
            }
        });
        findViewById(R.id.btRecordings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, FilesActivity.class));
            }
        });
        findViewById(R.id.btRate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, DialogActivity.class));
            }
        });
        findViewById(R.id.btSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
            }
        });

        // Without the microphone the service's recorder set-up fails and no reading is taken.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            // The answer arrives in onRequestPermissionsResult, which binds only when the
            // permission was granted.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, audioPermissionRequest);
        } else {
            bindService(new Intent(this, MainService.class), connection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked because exactly one permission was asked for. An empty
        // array, as from a cancelled dialog, or a denial leaves the service unbound and the meter
        // idle.
        if (requestCode == audioPermissionRequest && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            bindService(new Intent(this, MainService.class), connection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The service caches its reference level: 0 makes it compute it again from the new
        // calibration.
        if (requestCode == calibrationRequest && resultCode == RESULT_OK && service != null) {
            service.referenceLevel = 0;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The graph mode may have changed in the settings.
        volumeGraph.reapplyData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Skipped when the service never connected, as after a denied permission, where no
        // bindService call was made.
        if (service != null) {
            // The activity is cleared in the service before unbinding, so the service keeps no
            // reference to the destroyed screen.
            service.setActivity(null);
            unbindService(connection);
            service = null;
        }
    }
}
