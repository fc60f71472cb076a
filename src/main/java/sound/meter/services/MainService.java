/*
 * A bound service that meters sound. It keeps a MediaRecorder running, polls getMaxAmplitude on a
 * Handler about every sampleIntervalMs and turns the averaged amplitude into decibels, using a
 * stored calibration or a default reference. Each reading goes to the static history and, while an
 * activity is attached, to its gauge, peak text and legend. When the trigger threshold is passed,
 * the same recorder is reconfigured to write an audio file for recordAudio minutes and then
 * returns to metering. Control runs onCreate → startSampling → a delayed start → a self-reposting
 * tick → sampleVolume, and the handler is always cleared before the recorder is stopped.
 */
package sound.meter.services;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import app.calibration.data.CalibrationView;
import sound.meter.R;
import sound.meter.activities.MainActivity;
import sound.meter.customviews.VolumeGraphView;

public class MainService extends Service {

    MainActivity activity = null;
    static long sampleIntervalMs = 100;
    static int samplesPerWindow = 1;
    /**
     * With the defaults this is 1000 / (1 × 100) = 10 readings per second.
     */
    public static float samplesPerSecond = (1000f / (samplesPerWindow * sampleIntervalMs));
    public static int historySeconds = 30;
    /**
     * With the defaults this is max(1, floor(10 × 30)) = 300 readings.
     */
    public static int historyLength =  (int) Math.max(1, Math.floor(samplesPerSecond * historySeconds));
    /**
     * This class only appends to it, once per accepted reading while an activity is attached.
     */
    public static ArrayList<Float> recentVolumes = new ArrayList<>();
    public static long startDelay = 1200;
    /**
     * Highest reading since the peak was last displayed. The value -1 marks a peak that was just
     * shown, so the next reading above it replaces it.
     */
    public static float peakVolume = 0;
    public static  double currentDb = 0;

    SharedPreferences prefs = null;
    float lastDisplayMax = 0;
    float lastDataFloor = 0;

    public Handler handler = null;
    private MediaRecorder recorder;
    long recordStartTime = 0;
    long nextSampleTime = 0;
    /**
     * Amplitude that maps to 0 dB before the offset is added. The value 0 means it must be
     * recomputed on the next window.
     */
    public float referenceLevel = 0;
    long tickCount;
    /**
     * Difference between a tick's target time and its actual start; it is negative when the tick
     * runs late.
     */
    long sampleLagMs;

    private final IBinder binder = new LocalBinder();
    /**
     * True while a triggered file recording runs, which blocks another trigger.
     */
    boolean audioRecording;
    long lastPeakTime = 0;

    /**
     * Holds samplesPerWindow raw amplitudes, which are averaged into one reading.
     */
    double[] amplitudeSamples = new double[samplesPerWindow];
    int sampleIndex = 0;

    /**
     * UI updates in sampleVolume only happen while this is non-null.
     */
    public void setActivity(MainActivity myActivity){
        activity = myActivity;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public class LocalBinder extends Binder {
        public MainService getService() {
            return MainService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every setting that sampleVolume uses is read from this store on each window, so changes
        // take effect without restarting the service.
        prefs = getSharedPreferences("soundMeter", Context.MODE_PRIVATE);

        recorder = new MediaRecorder();

        handler = new Handler();
        // resetStart true makes the first tick set recordStartTime, which the graph receives as
        // its time origin.
        startSampling(true, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the tick loop and a pending start of it, which would otherwise keep posting.
        handler.removeCallbacksAndMessages(null);
        // After this the recorder is null, which the guards in sampleVolume and the stop runnable
        // check for.
        if(recorder!=null){
            recorder.reset();
            recorder.release();
            recorder = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on every tick. It returns early until the window is full; with samplesPerWindow 1,
     * every tick completes a window.
     */
    private void sampleVolume(){
        if(recorder == null) return;
        // MediaRecorder reports the largest amplitude since the previous call, so each tick covers
        // roughly one interval.
        double crntAmp = recorder.getMaxAmplitude();
        amplitudeSamples[sampleIndex] = crntAmp;
        sampleIndex++;
        if(sampleIndex != samplesPerWindow) return;
        sampleIndex = 0;
        double sampleSum = 0;
        for(int i = 0; i < amplitudeSamples.length; i++) sampleSum += amplitudeSamples[i];
        crntAmp = sampleSum / amplitudeSamples.length;

        currentDb = 0;

        // amplitude that corresponds to 0 dB, taken from the calibration if one is stored
        if(referenceLevel==0){
            // Defaults give referenceLevel = 22767 / 10^4.5 ≈ 0.72, so an amplitude of 22767 reads
            // as 20 × 4.5 = 90 dB.
            double exponent = 4.5;
            float amplitude = 22767;
            if(prefs.getFloat("calibrationDb", 0) != 0.0f) {
                exponent = prefs.getFloat("calibrationDb", 0) / 20.0f;
                amplitude = prefs.getFloat("calibrationX", 0);
            }
            // Computed only while referenceLevel is 0, then cached; MainActivity sets it back to 0
            // after a calibration so the new one is picked up. Example: calibrationDb 60 and
            // calibrationX 1000 give exponent 3 and referenceLevel 1, so amplitude 1000 reads as
            // 60 dB.
            referenceLevel = amplitude / (float) Math.pow(10, exponent);
        }

        if(prefs.getFloat("calibrationDb", 0) != 0.0f) {
            // This reduces to adding (referenceLevel − 1)(1 − a / calibrationX). At a =
            // calibrationX it adds nothing, so the calibration point keeps its dB. Example:
            // calibrationX 2000 and referenceLevel 2 turn a = 0 into 1 and a = 1000 into 1000.5.
            crntAmp += (referenceLevel-1) * (1 + (1 / prefs.getFloat("calibrationX", 0)) - (1 + crntAmp) / (prefs.getFloat("calibrationX", 0)));
        }

        currentDb = 20.0f * Math.log10(crntAmp / referenceLevel);
        // The offset is a whole number of dB added after the log.
        currentDb += prefs.getInt("offset", 0);

        // A zero amplitude gives log10(0) = -Infinity, or NaN when a calibration with a reference
        // level below 1 makes the corrected amplitude negative. Those readings and anything beyond
        // ±200 dB are dropped before history, UI or trigger handling.
        if(Double.isNaN(currentDb) || Math.abs(currentDb) > 200) return;

        // handler for audio recording
        if (prefs.getBoolean("triggerActive", false) && currentDb > prefs.getFloat("triggerThreshold", 80.0f)) {

            Log.w("test", "THRESHOLD EXCEEDED");
            // Starts a file recording only when none is running, recordAudio is above 0 and
            // storage permission is granted.
            if(!audioRecording && prefs.getInt("recordAudio",1) > 0 && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
                // The tick loop is cleared first so no tick polls the recorder while it is stopped
                // and reconfigured.
                handler.removeCallbacksAndMessages(null);
                recorder.stop();

                String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/SoundMeter/Audio/";
                File audioDir = new File(path);
                if(!audioDir.exists()) audioDir.mkdirs();

                try {
                    recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                    // Names the file by day, month, year, hour and minute in 24-hour style, or
                    // month first with am/pm otherwise.
                    String recordDateFormat = DateFormat.is24HourFormat(this) ? "dd_MMM_yyyy--HH_mm" : "MMM_dd_yyyy--h_mm_aa";
                    path += "audio-" + new SimpleDateFormat(recordDateFormat, Locale.getDefault()).format(System.currentTimeMillis()) + ".mp3";
                    recorder.setOutputFile(path);
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

                try {
                    recorder.prepare();
                } catch (Exception e){
                    e.printStackTrace();
                }

                Log.w("test", "starting audio recording");
                try {
                    recorder.start();
                    audioRecording = true;
                    // The recorder is already running, so only the tick loop is restarted after
                    // startDelay; metering continues from the file recording.
                    startSampling(false, true);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    // The recording could not start (also when prepare failed): metering goes on.
                    recorder.reset();
                    startSampling(false, false);
                }

                // This uses its own Handler because handler.removeCallbacksAndMessages(null) would
                // otherwise cancel this stop. The recording lasts recordAudio minutes; a recording
                // that did not start gets no stop.
                if(audioRecording) new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        audioRecording = false;
                        if(recorder!=null) {
                            handler.removeCallbacksAndMessages(null);
                            recorder.stop();
                            recorder.reset();
                            startSampling(false, false);
                        }
                        Log.w("test", "stopping audio recording");
                    }
                }, prefs.getInt("recordAudio", 1) * 60000);
            }

        }

        if(activity != null) {
            // add current decibels to history
            recentVolumes.add((float) currentDb);

            activity.volumeGraph.setData(recentVolumes, recordStartTime, System.currentTimeMillis());

            // update needle angle
            double decibels = Math.max(currentDb, VolumeGraphView.dataMin);
            double decibelRange = VolumeGraphView.dataMax - VolumeGraphView.dataMin;
            double minDecibels = VolumeGraphView.dataMin;
            // Maps dataMin..dataMax onto −90..90 degrees. Example: dataMin 30, dataMax 90 and a
            // reading of 60 give 0.5, which is 0°. Readings below dataMin are raised to it first.
            double needleRotation = (decibels - minDecibels) / decibelRange;
            activity.indicator.update();
            activity.needle.setTargetRotationAngle((float) needleRotation * 180 - 90);

            // update max, avg, min decibels
            activity.maxDecibels.setText(String.format(Locale.US,"%.1f",VolumeGraphView.dataMax));
            activity.averageDecibels.setText(String.format(Locale.US, "%.1f",VolumeGraphView.dataAverage));
            activity.minDecibels.setText(String.format(Locale.US, "%.1f",VolumeGraphView.dataMin));

            // update decibel peak
            if(currentDb > peakVolume){
                // A jump of more than 10 dB above the pending peak backdates lastPeakTime by 750
                // ms, so the peak shows about 250 ms later instead of after a full second.
                if(currentDb > peakVolume + 10 && peakVolume != -1) lastPeakTime = System.currentTimeMillis() - 750;
                peakVolume = (float) currentDb;
            }

            // The peak display refreshes at most about once a second, and only when a reading has
            // arrived since the last refresh.
            if(System.currentTimeMillis() - lastPeakTime > 1000 && peakVolume != -1) {
                // With the default absoluteMax this shows "Max" once the peak passes 77 dB while
                // the graph maximum is above 70.
                if(VolumeGraphView.dataMax > 70 && peakVolume > prefs.getFloat("absoluteMax", 80) - 3){
                    activity.decibels.setTypeface(activity.defaultFont);
                    activity.decibels.setText(String.format(Locale.US, "Max"));
                    activity.decibels.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
                    activity.decibels.setBackgroundColor(getResources().getColor(R.color.line));
                    activity.unitText.setVisibility(View.GONE);
                    activity.decimalText.setVisibility(View.GONE);
                } else {
                    activity.decibels.setTypeface(activity.digitFont);
                    // Both parts come from the same rounded text, so 63.96 shows "64" beside ".0".
                    String decibelsText = String.format(Locale.US, "%.1f", peakVolume);
                    activity.decibels.setText(decibelsText.substring(0, decibelsText.indexOf(".")));
                    String decimalText = decibelsText.substring(decibelsText.indexOf("."), decibelsText.length());
                    activity.decimalText.setText(decimalText);
                    activity.decibels.setBackgroundColor(getResources().getColor(R.color.transparent));
                    activity.decibels.setTextSize(TypedValue.COMPLEX_UNIT_SP, 75);
                    activity.unitText.setVisibility(View.VISIBLE);
                    activity.decimalText.setVisibility(View.VISIBLE);
                }

                // Bands: below 25 silent, below 35 quiet, below 45 faint, below 65 moderate, below
                // 75 loud, below 85 very loud, else extremely loud.
                if(peakVolume < 25) activity.loudnessText.setText(getResources().getString(R.string.silent));
                else if(peakVolume < 35) activity.loudnessText.setText(getResources().getString(R.string.quiet));
                else if(peakVolume < 45) activity.loudnessText.setText(getResources().getString(R.string.faint));
                else if(peakVolume < 65) activity.loudnessText.setText(getResources().getString(R.string.moderate));
                else if(peakVolume < 75) activity.loudnessText.setText(getResources().getString(R.string.loud));
                else if(peakVolume < 85) activity.loudnessText.setText(getResources().getString(R.string.very_loud));
                else activity.loudnessText.setText(getResources().getString(R.string.extremely_loud));
                // Passes the shown peak with the offset removed, paired with the current window's
                // corrected amplitude.
                CalibrationView.addValues(Math.round(peakVolume) - prefs.getInt("offset", 0), crntAmp);

                lastPeakTime = System.currentTimeMillis();
                peakVolume = -1;
            }

            // Redraws the legend only when the graph's floor or display maximum changed since the
            // last redraw.
            if(VolumeGraphView.dataFloor != lastDataFloor || VolumeGraphView.displayMax != lastDisplayMax) {
                activity.legend.invalidate();
                lastDataFloor = VolumeGraphView.dataFloor;
                lastDisplayMax = VolumeGraphView.displayMax;
            }
        }
    }

    /**
     * Clears and restarts the tick loop after startDelay ms. When recorderRunning is false, the
     * recorder is first set up and started for amplitude sampling only. resetStart sets
     * recordStartTime when the loop begins.
     */
    private void startSampling(final boolean resetStart, final boolean recorderRunning){
        // A recorder that already runs a file recording is left as it is. Otherwise it is set up
        // source, format, encoder, then output file, the order MediaRecorder requires before
        // prepare.
        if(!recorderRunning) {
            try {
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                recorder.setOutputFile("dev/null");
            } catch (Exception e) {
                e.printStackTrace();
                // A configuration failure returns before the tick loop is posted.
                return;
            }

            try {
                recorder.prepare();
            } catch (Exception e) {
                // A failed prepare is only logged. The following start then throws
                // IllegalStateException, which is caught, and the loop is still posted.
                e.printStackTrace();
            }

            try {
                recorder.start();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

        // Clearing first keeps a single tick loop, because each call would otherwise add another.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(recorder!=null){
                    // Discards the amplitude gathered during startDelay, so the first sample
                    // covers only one interval.
                    recorder.getMaxAmplitude();
                }
                if(resetStart) recordStartTime = System.currentTimeMillis();

                final long currentTime = System.currentTimeMillis();
                nextSampleTime = System.currentTimeMillis() + sampleIntervalMs;
                tickCount = 0;

                handler.postDelayed(new Runnable() {
                    public void run() {
                        tickCount++;
                        sampleLagMs = nextSampleTime - System.currentTimeMillis();
                        sampleVolume();

                        // Each tick aims at the previous target plus one interval. Example: a tick
                        // due at 100 ms starts at 130 ms, gets a lag of −30 and is reposted 70 ms
                        // after sampleVolume returns. Math.max keeps the delay at least 1 ms when
                        // a tick runs more than an interval late.
                        handler.postDelayed(this, Math.max(1, sampleIntervalMs + sampleLagMs));
                        // Targets are measured from the fixed currentTime, so lateness does not
                        // add up across ticks.
                        nextSampleTime = currentTime + (tickCount + 1) * sampleIntervalMs;
                    }
                }, sampleIntervalMs);
            }
        }, startDelay);
    }
}
