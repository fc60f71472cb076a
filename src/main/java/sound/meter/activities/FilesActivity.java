/*
 * Shows the files in the SoundMeter/Audio folder of external storage in a one-column RecyclerView.
 * On Android 6 and up it asks for read access first. Once that is granted, loadAudioFiles asks for
 * write access if it is still missing, and only when both are held does it hand the listing to the
 * adapter and refresh it. A denied request at either step closes the screen, as does the OK
 * button.
 */
package sound.meter.activities;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.common.util.AudioFilesAdapter;

import java.io.File;

import sound.meter.R;

public class FilesActivity extends Activity {
    Button okButton;
    RecyclerView filesList;
    /**
     * Request codes that let onRequestPermissionsResult tell the read answer from the write
     * answer.
     */
    int readPermissionRequest = 1888;
    int writePermissionRequest = 1889;


    /**
     * Static, so it needs no activity. It creates the folder when absent and returns null if that
     * fails. Otherwise it returns the folder's entries, subfolders included, in whatever order
     * listFiles gives.
     */
    public static File[] listAudioFiles(){
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/SoundMeter/Audio/";
        Log.d("Files", "Path: " + path);
        File audioDir = new File(path);
        if(!audioDir.exists()){
            if(!audioDir.mkdirs()){
                Log.w("test", "error in files");
                return null;
            }
        }
        File[] files = audioDir.listFiles();
        // A folder that cannot be read lists as null too, which shows an empty list.
        if(files == null) return null;
        Log.d("Files", "Size: " + files.length);
        for (int i = 0; i < files.length; i++) {
            Log.d("Files", "FileName:" + files[i].getName());
        }
        return files;
    }

    public void loadAudioFiles(){
        // Write access is asked for here rather than in onCreate, so its dialog follows the read
        // one. The answer comes back through onRequestPermissionsResult, which loads the list on a
        // grant.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
        	Log.w("test", "should start write permission dialog");
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, this.writePermissionRequest);
        }else{
        	Log.w("test", "write permission already granted");
            // Write access is already known to be granted in this branch, so this check adds only
            // the read permission.
            if(!lacksStoragePermission()) {
                ((AudioFilesAdapter) filesList.getAdapter()).setFiles(this, listAudioFiles());
                filesList.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * True when either read or write access is missing; read is checked first.
     */
    public boolean lacksStoragePermission(){
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            return true;
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_files);

        // init RecyclerView
        filesList = findViewById(R.id.rvFiles);
        // One vertical span gives a plain single-column list.
        filesList.setLayoutManager(new GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false));
        filesList.setAdapter(new AudioFilesAdapter());

        // Android SDK 23 permission handling
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // Get permission
            	Log.w("test", "should start read permission dialog");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, this.readPermissionRequest);
            } else {
                loadAudioFiles();
            }
        } else {
            // Below 23 the storage permissions are granted at install.
            loadAudioFiles();
        }

        // Initiate ui controls
        okButton = findViewById(R.id.btOk);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Manifest.permission.READ_EXTERNAL_STORAGE
        if (requestCode == this.readPermissionRequest) {
            // An empty result array, as when the request is interrupted, counts as a denial and
            // closes the screen.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadAudioFiles();
            } else {
                finish();
            }
        }

        // Manifest.permission.WRITE_EXTERNAL_STORAGE
        if (requestCode == this.writePermissionRequest) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Read access was granted earlier in this flow, but both permissions are checked
                // again before the list is loaded.
                if(!lacksStoragePermission()) {
                	Log.w("test", "write permission has just been granted");
                    ((AudioFilesAdapter) filesList.getAdapter()).setFiles(this, listAudioFiles());
                    filesList.getAdapter().notifyDataSetChanged();
                }
                filesList.getAdapter().notifyDataSetChanged();
            } else {
                finish();
            }
        }
    }
}
