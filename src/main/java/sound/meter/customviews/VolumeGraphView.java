package sound.meter.customviews;

import app.compat.content.ColorCompat;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import sound.meter.R;
import sound.meter.services.MainService;

/**
 * Draws the sound level history as a line with a dB axis, hour marks, start, end and duration
 * labels, and a touch cursor, kept at 16:9 by onMeasure. The "mode" preference selects max (0),
 * average (1), min (2) or the raw windowed view (3).
 */
public class VolumeGraphView extends View {

    /**
     * Preference storage
     */
    SharedPreferences prefs = null;

    /**
     * density the scale factor of the screen
     */

    float density = 0;
    /**
     * the aspect ratio of the graph
     */
    private double aspectRatio = 16d / 9;


    /**
     * linePaint paints the graph line
     */
    Paint linePaint = null;
    /**
     * borderPaint a thick gray stroke paint
     */
    Paint borderPaint = null;
    /**
     * gridPaint paints the gridlines
     */
    Paint gridPaint = null;
    /**
     * axisTextPaint paints the text on the axes (dB amounts)
     */
    Paint axisTextPaint = null;
    /**
     * timeLabelPaint the text used for hour labels
     */
    Paint timeLabelPaint = null;
    /**
     * leftLabelPaint left-aligned text used for the start label and the touched dB value
     */
    Paint leftLabelPaint = null;
    /**
     * rightLabelPaint right-aligned text used for the end label and touch labels
     */
    Paint rightLabelPaint = null;
    /**
     * fillPaint used to color the background rect of the duration label
     */
    Paint fillPaint = null;
    /**
     * unitLabelPaint used for the yaxis unit label
     */
    Paint unitLabelPaint = null;
    /**
     * graphPath contains the points-path of the graph
     */
    Path graphPath = null;
    /**
     * shortDurationFormat for when the graph is shorter than an hour
     */
    SimpleDateFormat shortDurationFormat = null;
    /**
     * longDurationFormat for when the graph spans an hour or more
     */
    SimpleDateFormat longDurationFormat = null;
    /**
     * timeFormat formats times based on the 24-hour preference
     */
    SimpleDateFormat timeFormat = null;
    /**
     * timeSecondsFormat
     */
    SimpleDateFormat timeSecondsFormat = null;
    /**
     * timeLabelPositions holds pairs of x position and hour for the hour labels
     */
    ArrayList<Float> timeLabelPositions = new ArrayList<Float>();
    /**
     * durationLabel the label for the bottom-center of the graph tells the user the duration
     */
    String durationLabel;
    /**
     * startLabel the label for the bottom-left of the graph tells the user the start time for this graph
     */
    String startLabel;
    /**
     * endLabel the label for the bottom-right of the graph tells the user the end time for this graph
     */
    String endLabel;
    /**
     * graphTop the Y position of the top of the graph box
     */
    float graphTop;
    /**
     * graphBottom the Y position of the bottom of the graph box
     */
    float graphBottom;
    /**
     * graphLeft the x position of the left side of the graph box
     */
    float graphLeft;
    /**
     * graphWidth the width of the graph box
     */
    float graphWidth;
    /**
     * msPerSample the number of milliseconds per displayed data point
     */
    float msPerSample;
    /**
     * msPerPixel the amount of time represented by each pixel
     */
    float msPerPixel;
    /**
     * dataMin the value of the lowest data point in this dataset
     */
    public static float dataMin;
    /**
     * dataAverage the average of all the data in this dataset
     */
    public static float dataAverage;
    /**
     * dataMax the value of the highest data point in this dataset
     */
    public static float dataMax;
    /**
     * displayMax the maximum that the display graph will actually show
     */
    public static float displayMax;
    /**
     * dataFloor the lowest value of the displayed data
     */
    public static float dataFloor;
    /**
     * axisMax is the greatest amount shown on the yaxis. It will be a round number.
     */
    public static float axisMax;
    /**
     * axisMin is the least amount shown on the y axis. It will be a round number
     */
    public static float axisMin;
    /**
     * durationMs the number of miliseconds that are represented by this dataset
     */
    long durationMs;
    /**
     * the epoch-time at which this dataset begins
     */
    long dataStart;
    /**
     * dataEnd the epoch-time at which this dataset ends
     */
    long dataEnd;
    /**
     * windowStart holds the time that is currently shown in the windowed mode
     */
    long windowStart;
    /**
     * lastData a reference to the raw data last supplied to this view
     */
    ArrayList<Float> lastData;
    /**
     * displayData the aggregated data points drawn on the graph
     */
    ArrayList<Float> displayData;
    /**
     * touchCount the number of times this VolumeGraphView instance has been touched. Odd touches produce a vertical line. Even touches a horizontal line
     */
    int touchCount = 0;
    /**
     * touchX the X position of the last finger-touch
     */
    float touchX;
    /**
     * touchY the Y position of the last finger-touch
     */
    float touchY;
    /**
     * gridDivisions the number of intermediate grid lines
     */
    int gridDivisions = 0;
    /**
     * needsRedraw tells setData that the view has to be invalidated
     */
    boolean needsRedraw = false;
    /**
     * lastAggregate stores the value of the last bucket from the previous aggregation
     */
    float lastAggregate = 0;
    /**
     * lastMode stores the last mode used to generate this graph, so that we can redraw when the user switches modes
     */
    int lastMode = -1;
    /**
     * lastBucketSize keeps track of the bucket size currently being used to aggregate data
     */
    private int lastBucketSize = -1;
    /**
     * aggregated stores the buckets of data for the graph
     */
    ArrayList<Float> aggregated = new ArrayList<Float>();
    /**
     * updateCount stores the number of times this graph has been updated
     */
    int updateCount = 0;
    /**
     * lastTouchTime records the time of the last touch
     */
    long lastTouchTime = 0;

    public VolumeGraphView(Context context) {
        super(context);
        initPaintsAndFormats();
    }

    public VolumeGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaintsAndFormats();
    }

    public VolumeGraphView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaintsAndFormats();
    }

    /**
     * measureLabelRect measures the text and returns a Rect surrounding it
     *
     * @param label the text to measure
     * @param cx    center x position
     * @param y     y position
     * @param p     Paint object with desired text size, etc
     * @return a Rect containing the text with 5px padding on the left and right and 0px padding on top and bottom
     */
    private Rect measureLabelRect(float cx, float y, String label, Paint p) {
        Paint.FontMetrics fontDims = p.getFontMetrics();
        // Half the text width plus 5 px, so the box reaches 5 px past the text on each side of cx.
        float halfWidth = p.measureText(label) / 2 + 5;
        // fontDims.top is negative, so the box extends above the baseline y.
        return new Rect((int) (cx - halfWidth), (int) (y + fontDims.top), (int) (cx + halfWidth), (int) (y + fontDims.bottom));
    }

    /**
     * initPaintsAndFormats initializes the view's paints and formats
     */
    private void initPaintsAndFormats() {
        //formatter for time duration
        longDurationFormat = new SimpleDateFormat("H' h 'm' min'");
        // UTC makes a millisecond count format as elapsed time with no local offset: 90000 ms
        // gives "1 min 30 sec" in the short format.
        longDurationFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        fullDurationFormat = new SimpleDateFormat("H' h 'm' min 's' sec'");
        fullDurationFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        shortDurationFormat = new SimpleDateFormat("m' min 's' sec'");
        shortDurationFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The 24-hour setting is read once here, so later changes do not affect timeFormat or
        // timeSecondsFormat.
        timeFormat = DateFormat.is24HourFormat(getContext()) ? new SimpleDateFormat("HH:mm", Locale.getDefault()) : new SimpleDateFormat("hh:mm aa", Locale.getDefault());
        timeSecondsFormat = DateFormat.is24HourFormat(getContext()) ? new SimpleDateFormat("HH:mm:ss", Locale.getDefault()) : new SimpleDateFormat("hh:mm:ss aa", Locale.getDefault());
        prefs = getContext().getSharedPreferences("soundMeter", Context.MODE_PRIVATE);
        // 480 dpi gives 3, 320 gives 2 and 240 gives 1.5.
        density = getContext().getResources().getDisplayMetrics().densityDpi / 160f;

        //now init all the paints
        if (this.linePaint == null) {
            this.linePaint = new Paint();
            // ColorCompat is used from M up, and Resources.getColor below that.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                linePaint.setColor(ColorCompat.getColor(getContext(), R.color.line));
            } else {
                linePaint.setColor(getContext().getResources().getColor(R.color.line));
            }

            this.linePaint.setStrokeWidth(1f * density);
            this.linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setDither(true);
            linePaint.setStrokeJoin(Paint.Join.ROUND);
            linePaint.setStrokeCap(Paint.Cap.ROUND);
            // Starting radius only. aggregateData replaces the effect on every call.
            this.linePaint.setPathEffect(new CornerPathEffect(5));
            this.linePaint.setAntiAlias(true);
        }
        if (this.borderPaint == null) {
            borderPaint = new Paint();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                borderPaint.setColor(ColorCompat.getColor(getContext(), R.color.gray));
            } else {
                borderPaint.setColor(getContext().getResources().getColor(R.color.gray));
            }

            borderPaint.setStrokeWidth(2f * density);
            borderPaint.setStyle(Paint.Style.STROKE);
        }
        if (this.gridPaint == null) {
            gridPaint = new Paint();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                gridPaint.setColor(ColorCompat.getColor(getContext(), R.color.lightgray));
            } else {
                gridPaint.setColor(getContext().getResources().getColor(R.color.lightgray));
            }
            gridPaint.setStrokeWidth(1f * density);
            gridPaint.setStyle(Paint.Style.STROKE);
        }

        if (this.axisTextPaint == null) {
            axisTextPaint = new Paint();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                axisTextPaint.setColor(ColorCompat.getColor(getContext(), R.color.gray));
            } else {
                axisTextPaint.setColor(getContext().getResources().getColor(R.color.gray));
            }
            axisTextPaint.setTextSize(18f * density);
            axisTextPaint.setAntiAlias(true);
            axisTextPaint.setTextAlign(Paint.Align.LEFT);
        }
        if (this.timeLabelPaint == null) {
            timeLabelPaint = new Paint();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                timeLabelPaint.setColor(ColorCompat.getColor(getContext(), R.color.gray));
            } else {
                timeLabelPaint.setColor(getContext().getResources().getColor(R.color.gray));
            }
            //small text
            timeLabelPaint.setTextSize(10f * density);
            timeLabelPaint.setAntiAlias(true);
            timeLabelPaint.setTextAlign(Paint.Align.CENTER);
        }
        if (this.leftLabelPaint == null) {
            leftLabelPaint = new Paint();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                leftLabelPaint.setColor(ColorCompat.getColor(getContext(), R.color.gray));
            } else {
                leftLabelPaint.setColor(getContext().getResources().getColor(R.color.gray));
            }

            //big text
            leftLabelPaint.setTextSize(18f * density);
            leftLabelPaint.setAntiAlias(true);
            leftLabelPaint.setTextAlign(Paint.Align.LEFT);
        }
        if (this.rightLabelPaint == null) {
            rightLabelPaint = new Paint();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                rightLabelPaint.setColor(ColorCompat.getColor(getContext(), R.color.gray));
            } else {
                rightLabelPaint.setColor(getContext().getResources().getColor(R.color.gray));
            }
            //big text
            rightLabelPaint.setTextSize(18f * density);
            rightLabelPaint.setAntiAlias(true);
            rightLabelPaint.setTextAlign(Paint.Align.RIGHT);
        }
        if (this.centerLabelPaint == null) {
            centerLabelPaint = new Paint();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                centerLabelPaint.setColor(ColorCompat.getColor(getContext(), R.color.gray));
            } else {
                centerLabelPaint.setColor(getContext().getResources().getColor(R.color.gray));
            }
            //big text
            centerLabelPaint.setTextSize(18f * density);
            centerLabelPaint.setAntiAlias(true);
            centerLabelPaint.setTextAlign(Paint.Align.CENTER);
        }
        if (this.highlightTextPaint == null) {
            highlightTextPaint = new Paint();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                highlightTextPaint.setColor(ColorCompat.getColor(getContext(), R.color.black));
            } else {
                highlightTextPaint.setColor(getContext().getResources().getColor(R.color.black));
            }

            //big text
            highlightTextPaint.setTextSize(18f * density);
            highlightTextPaint.setAntiAlias(true);
            highlightTextPaint.setTextAlign(Paint.Align.CENTER);
        }
        if (this.fillPaint == null) {
            fillPaint = new Paint();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                fillPaint.setColor(ColorCompat.getColor(getContext(), R.color.lightgray));
            } else {
                fillPaint.setColor(getContext().getResources().getColor(R.color.lightgray));
            }

        }
        if (this.unitLabelPaint == null) {
            unitLabelPaint = new Paint();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                unitLabelPaint.setColor(ColorCompat.getColor(getContext(), R.color.gray));
            } else {
                unitLabelPaint.setColor(getContext().getResources().getColor(R.color.gray));
            }

            //smallest text
            unitLabelPaint.setTextSize(9f * density);
            unitLabelPaint.setAntiAlias(true);
            unitLabelPaint.setTextAlign(Paint.Align.CENTER);
        }
    }

    /**
     * aggregateData aggregates SPL data into buckets whose size depends on the duration and the display mode.
     *
     * @param durSeconds used to calculate a bucket's duration
     * @param rawData    the raw data for this graph
     * @return aggregated data points for this graph
     */
    public ArrayList<Float> aggregateData(long durSeconds, ArrayList<Float> rawData) {

        updateCount++;
        //index into the raw data
        int index = 0;

        int bucketSize = 1;
        // Min mode starts at 999 so the first reading always replaces it. Max and average start at
        // 0.
        float bucketValue = prefs.getInt("mode", 0) == 2 ? 999f : 0f;          //value of a bucket is either the highest or lowest value in that bucket, or the sum of values
        // Mode 3 and durations under 36 s keep one reading per bucket.
        if (prefs.getInt("mode", 0) == 3 || durSeconds < 36) {
            bucketSize = 1;
        } else if (durSeconds < 72) {
            bucketSize = 2;
        } else {
            // bucketSize is chosen so that about 36 buckets cover the whole duration
            bucketSize = Math.min(600, Math.max(1, Math.round(durSeconds / 3600f * 100f)));
        }

        int numInBucket = 0;

        // Incremental path. Earlier buckets are reused and only the tail of rawData is read, so
        // rawData must only have grown at its end since the last call. Mode 3 never takes this
        // path and always rebuilds.
        if (bucketSize == lastBucketSize && prefs.getInt("mode", 0) == lastMode && prefs.getInt("mode", 0) != 3) {  //still using the same bucket size, so continue adding to the current list.
            //get rid of the last bucket, because we're not sure that it was complete.
            if (rawData.size() % bucketSize != 1 && bucketSize != 1) { //kept when buckets hold a single point or the newest point starts a new bucket
                aggregated.remove(aggregated.size() - 1);
            }
            // Start of the last bucket. It is always a multiple of bucketSize, so the `++index %
            // bucketSize` test below stays in step with buckets built by earlier calls. With
            // bucketSize 4, both 10 points and 12 points give 8: the first leaves points 8 and 9
            // as a partial bucket, the second rebuilds the last full bucket.
            int newIndex = rawData.size() - (rawData.size() % bucketSize == 0 ? bucketSize : rawData.size() % bucketSize);
            for (index = newIndex; index < rawData.size(); ) {
                switch (prefs.getInt("mode", 0)) {
                    case 0:         //print max only
                        if (rawData.get(index) > bucketValue) {
                            bucketValue = rawData.get(index);
                        }
                        break;
                    case 1:         //average
                        bucketValue += rawData.get(index);
                        break;
                    case 2:         //print min only
                        if (rawData.get(index) < bucketValue) {
                            bucketValue = rawData.get(index);
                        }
                        break;
                    case 3:         //show everything
                        break;
                }

                numInBucket++;
                if (++index % bucketSize == 0) {     //the end of this bucket
                    switch (prefs.getInt("mode", 0)) {
                        case 0:         //print max only
                            aggregated.add(bucketValue);
                            bucketValue = 0f;
                            break;
                        case 1:                //average
                            aggregated.add(bucketValue / numInBucket);
                            bucketValue = 0f;
                            break;
                        case 2:         //print min only
                            aggregated.add(bucketValue);
                            bucketValue = 999f;
                            break;
                        case 3:         //show everything
                            break;
                    }
                    //reset tracking-vars
                    numInBucket = 0;
                }
            }
        } else {
            aggregated.clear();
            switch (prefs.getInt("mode", 0)) {
                case 3:
                    // Mode 3 returns the newest MainService.historyLength raw points unaggregated
                    // and leaves aggregated empty. lastMode records it, so leaving mode 3
                    // rebuilds; the path effect keeps the value of the last aggregating mode.
                    lastMode = 3;
                    int newDataStart = Math.max(0, rawData.size() - MainService.historyLength);
                    //the window shows at most the last 30 seconds
                    windowStart = Math.max(windowStart, dataEnd - 30000L);
                    durationMs = dataEnd - windowStart;
                    needsRedraw = true;
                    return new ArrayList<Float>(rawData.subList(newDataStart, rawData.size()));
            }
            numInBucket = 0;
            for (index = 0; index < rawData.size(); ) {
                switch (prefs.getInt("mode", 0)) {
                    case 0:         //print max only
                        if (rawData.get(index) > bucketValue) {
                            bucketValue = rawData.get(index);
                        }
                        break;
                    case 1:         //average
                        bucketValue += rawData.get(index);
                        break;
                    case 2:         //print min only
                        if (rawData.get(index) < bucketValue) {
                            bucketValue = rawData.get(index);
                        }
                        break;
                    case 3:         //show everything
                        if (index >= 0) {
                            bucketValue = rawData.get(index);
                        }
                        break;
                }

                numInBucket++;
                if (++index % bucketSize == 0) {     //the end of this bucket
                    switch (prefs.getInt("mode", 0)) {
                        case 0:         //print max only
                            aggregated.add(bucketValue);
                            bucketValue = 0f;
                            break;
                        case 1:                //average
                            aggregated.add(bucketValue / numInBucket);
                            bucketValue = 0f;
                            break;
                        case 2:         //print min only
                            aggregated.add(bucketValue);
                            bucketValue = 999f;
                            break;
                        case 3:         //show everything
                            if (index >= 0) {
                                aggregated.add(bucketValue);
                            }
                            break;
                    }
                    //reset tracking-vars
                    numInBucket = 0;
                }
            }
        }
        // needsRedraw is reset here on every call, and the incomplete-bucket step below may set it
        // again.
        if (prefs.getInt("mode", 0) != lastMode) {
            needsRedraw = true;
        } else {
            needsRedraw = false;
        }

        lastMode = prefs.getInt("mode", 0);

        //take care of the last aggregation-bucket, if it's incomplete
        switch (prefs.getInt("mode", 0)) {
            case 0: //print max only
                if (numInBucket != 0) {
                    // Appends the partial bucket so the newest readings show. The next incremental
                    // call drops it and rebuilds it from newIndex.
                    aggregated.add(Math.max(dataMin, bucketValue));
                    //if we added a new data point that's more than the previous last value, redraw.
                    if (numInBucket == 1 || bucketValue > lastAggregate) {
                        needsRedraw = true;
                    }
                } else {       //we haven't added a new point, but the last one could still change.
                    //if the current-last data value is greater than the (previous)-last, it should be redrawn.
                    if (aggregated.get(aggregated.size() - 1) > lastAggregate) {
                        needsRedraw = true;
                    }
                }
                break;
            case 1: //average
                if (numInBucket != 0) {
                    aggregated.add(bucketValue / numInBucket);
                }
                // In average mode only a completed bucket triggers a redraw. The growing partial
                // average does not.
                if (numInBucket == 0) {   //a bucket just completed, so the path needs recalculating

                    needsRedraw = true;
                }
                break;
            case 2: //print min only
                if (numInBucket != 0) {
                    aggregated.add(Math.min(dataMax, bucketValue));
                    //if we added a new data point that's less than the previous last value, redraw.
                    if (numInBucket == 1 || bucketValue < lastAggregate) {
                        needsRedraw = true;
                    }
                } else {       //we haven't added a new point, but the last one could still change.
                    //if the current-last data value is less than the (previous)-last, it should be redrawn.
                    if (aggregated.get(aggregated.size() - 1) < lastAggregate) {
                        needsRedraw = true;
                    }
                }
                break;
            case 3: //show everything
                needsRedraw = true;
                break;
        }

        // Stores the in-progress value. Right after a bucket completes, this is the reset value
        // (0, or 999 in min mode). In average mode it is the running sum, not the mean.
        lastAggregate = bucketValue;

        //finally, calculate the new Path effect
        linePaint.setPathEffect(new CornerPathEffect(90 - Math.min(85, aggregated.size() * 2)));
        lastBucketSize = bucketSize;
        return aggregated;
    }

    public void clearBucketData() {
        if (aggregated != null) {
            aggregated.clear();
        }
    }

    /**
     * Changes the data source for this view. Invalidates the view when the aggregated data changed.
     *
     * @param volumeData the data that displayed on the graph
     * @param start      window start
     * @param end        window end
     */
    public void setData(ArrayList<Float> volumeData, long start, long end) {

        lastData = volumeData;
        if (volumeData == null || volumeData.size() == 0) {
            return;
        }

        // dataMin and dataMax are computed before aggregateData because its incomplete-bucket step
        // clamps to them. These and the other static fields are shared by every instance of this
        // view.
        dataMax = Collections.max(volumeData);
        // Only raises the stored "absoluteMax". With nothing stored yet, a value must exceed 80 to
        // be written.
        if (prefs != null && dataMax > prefs.getFloat("absoluteMax", 80)) {
            prefs.edit().putFloat("absoluteMax", dataMax).apply();
        }
        dataMin = Collections.min(volumeData);

        dataAverage = 0;
        for (int i = 0; i < volumeData.size(); i++)
            dataAverage += volumeData.get(i);
        dataAverage /= volumeData.size();

        // windowStart has to be reset before aggregateData runs, because mode 3 narrows it
        // starting from this value.
        windowStart = start;
        dataStart = start;
        dataEnd = end;
        durationMs = end - start;
        // aggregateData may overwrite windowStart and durationMs (mode 3), so everything below
        // uses the narrowed window. Ranges under 1000 ms become 0 seconds and get bucketSize 1.
        displayData = aggregateData(durationMs / 1000, volumeData);
        graphPath = new Path();

        // Only the literal AM and PM markers are lowercased.
        startLabel = timeFormat.format(windowStart).replace("AM", "am").replace("PM", "pm");
        endLabel = timeFormat.format(dataEnd).replace("AM", "am").replace("PM", "pm");
        // The span is compared after cutting both ends to whole minutes. windowStart 10:00:30 and
        // dataEnd 11:00:10 give exactly 60 minutes, so the long format shows "1 h 0 min" although
        // durationMs is under an hour. The short format shows durationMs itself.
        if ((dataEnd - dataEnd % 60000) - (windowStart - windowStart % 60000) < 3600000) {
            durationLabel = shortDurationFormat.format(durationMs);
            // Minutes are not padded, so only a zero minute count starts with "0". "0 min 42 sec"
            // becomes "42 sec".
            if (durationLabel.substring(0, 1).equals("0")) {
                durationLabel = durationLabel.replace("0 min ", "");
            }
        } else {
            long spanMs = (dataEnd - dataEnd % 60000) - (windowStart - windowStart % 60000);
            // The format's hour field wraps at 24, so the whole hours take its place: 25 h, not 1 h.
            durationLabel = longDurationFormat.format(spanMs).replaceFirst("^\\d+", String.valueOf(spanMs / 3600000));
            if (durationLabel.substring(0, 1).equals("0")) {
                durationLabel = durationLabel.replace("0 h ", "");
            }
        }

        graphTop = 8 * density;
        // getHeight() is an int, so height * 3 / 4 truncates. A 400 px view with density 2 puts
        // the graph between y 16 and 316, leaving the rest for labels. Geometry follows the view
        // size only when setData runs.
        graphBottom = getHeight() * 3 / 4 + graphTop;
        graphLeft = 45 * density;
        graphWidth = getWidth() - graphLeft - 10 * density;


        int numDataPoints = displayData.size();

        displayMax = Math.max(20, Collections.max(displayData));
        dataFloor = Collections.min(displayData);
        //round dataMax up to the nearest 10
        axisMax = ((Math.round(dataMax)) % 10 == 0) ? Math.round(dataMax) : Math.round(dataMax) + (10 - ((Math.round(dataMax)) % 10));
        // Rounds down to a multiple of 10: 43.6 rounds to 44 and becomes 40.
        axisMin = (Math.round(dataMin)) % 10 == 0 ? Math.round(dataMin) : Math.round(dataMin) - ((Math.round(dataMin)) % 10);
        // Readings that all round to the same ten, such as 49.6 and 50.4, get an axis of 50..60,
        // so the y positions below never divide by a zero span.
        if (axisMax == axisMin) axisMax += 10;
        // An axis of 40..70 gives 2 inner lines (60 and 50). A span of 10 gives none.
        gridDivisions = Math.max(0, (((int) axisMax) - ((int) axisMin)) / 10 - 1);
        SimpleDateFormat minutesOnlyFormat = new SimpleDateFormat("mm", Locale.getDefault());
        //numDataPoints is one more than the number of intervals in the graph

        msPerSample = durationMs / (Math.max(1, numDataPoints - 1));
        // 60000 ms over a 600 px wide graph gives 100 ms per pixel.
        msPerPixel = durationMs / graphWidth;
//draw the graph lines from point to point in the paths
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTime(new Date(windowStart));
        int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
        long msSinceEpoch;
        // Spreads the points so the first sits at graphLeft and the last at graphLeft +
        // graphWidth. With one point, only x = graphLeft is used.
        float xIncrement = graphWidth / (Math.max(1, numDataPoints - 1));
        long timeOffset;
        timeLabelPositions.clear();
        int previousMinute;
        int currentMinute;
        currentMinute = previousMinute = 0;
        int hourChanges = 0;
        for (int index = 0; index < numDataPoints; index++) {
            //the first point starts the path, the others extend it
            float dataPointY = graphBottom - (graphBottom - graphTop) * (displayData.get(index) - axisMin) / (axisMax - axisMin);
            float x = xIncrement * index + graphLeft;
            if (index == 0) {
                graphPath.moveTo(x, dataPointY);
            } else {
                graphPath.lineTo(x, dataPointY);
            }
            timeOffset = (long) Math.floor(index * msPerSample);
            msSinceEpoch = windowStart + timeOffset;       //the time at this reading, in millis since epoch
            previousMinute = currentMinute;
            // Minute of this reading minus the minute of windowStart. It falls when the clock
            // minute wraps past 59. Starting at 10:50, a reading at 10:59 gives 9 and one at 11:01
            // gives -49, which the check below counts as one hour change.
            currentMinute = Integer.parseInt(minutesOnlyFormat.format(msSinceEpoch)) % 60 - Integer.parseInt(minutesOnlyFormat.format(windowStart)) % 60; //minutes since the beginning

            if (currentMinute - previousMinute < 0) { //an hour change happened between this reading and the last one
                hourChanges++;
                // The hour mark goes at the previous point, the last one before the hour changed.
                float labelX = xIncrement * index + graphLeft - xIncrement;
                timeLabelPositions.add(labelX);
                // Stored as a float right after its x, so the list always holds pairs [x, hour].
                // hourOfDay 23 with one change gives 0.
                timeLabelPositions.add((hourOfDay + hourChanges) % 24f);
            }
        }

        // Invalidates only when aggregateData reported a change, so a recomputed path may wait for
        // the next draw.
        if (needsRedraw) {
            needsRedraw = false;
            invalidate();
        }

    }

    /**
     * Re-runs setData with the stored data and range, so geometry, mode and labels follow the
     * current size and preferences.
     */
    public void reapplyData() {
        if (lastData == null) {
            return;
        }
        setData(lastData, dataStart, dataEnd);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        String hourLabel = "";
        //draw the labels then the grid
        for (int i = 0; i < timeLabelPositions.size() - 1; i += 2) {
            // In 12-hour mode, 0 shows "12a", 12 shows "12p" and 13 shows "1p". The setting is
            // read on every draw here, unlike timeFormat.
            hourLabel = (DateFormat.is24HourFormat(getContext())) ? String.valueOf(Math.round(timeLabelPositions.get(i + 1))) : ((Math.round(timeLabelPositions.get(i + 1)) % 12 == 0) ? "12" : String.valueOf(Math.round(timeLabelPositions.get(i + 1)) % 12)) + ((Math.round(timeLabelPositions.get(i + 1)) < 12) ? "a" : "p");
            canvas.drawText(hourLabel, timeLabelPositions.get(i), graphBottom + 10 * density, timeLabelPaint);
            canvas.drawLine(timeLabelPositions.get(i), graphTop + 1, timeLabelPositions.get(i), graphBottom - 1, gridPaint);
        }
        String bottomLabel, topLabel;
        topLabel = String.format(Locale.getDefault(), "%d", Math.round(axisMax));
        canvas.drawText(topLabel, 20f * density, graphTop + 7 * density, axisTextPaint);

        bottomLabel = String.format(Locale.getDefault(), "%d", Math.round(axisMin));
        canvas.drawText(bottomLabel, 20f * density, graphBottom + 7 * density, axisTextPaint);

        //draw the top line of the graph
        canvas.drawLine(graphLeft, graphTop, graphLeft + graphWidth, graphTop, gridPaint);
        //draw the bottom line of the graph
        canvas.drawLine(graphLeft, graphBottom, graphLeft + graphWidth, graphBottom, gridPaint);
        for (int i = 0; i < gridDivisions; ) {
            // i is incremented inside the call, so lines run from 1 to gridDivisions, labelled
            // axisMax - 10, axisMax - 20, and so on. Line i sits at i / (gridDivisions + 1) of the
            // height: for 40..70, 60 is at one third and 50 at two thirds.
            String label = String.format(Locale.getDefault(), "%d", Math.round(axisMax - (10 * ++i)));
            canvas.drawText(label, 20f * density, graphTop + (((graphBottom - graphTop) * i) / (gridDivisions + 1)) + 7 * density, axisTextPaint);
            canvas.drawLine(45 * density, ((graphBottom - graphTop) * i) / (gridDivisions + 1) + graphTop, getWidth() - 10 * density, (((graphBottom - graphTop) * i) / (gridDivisions + 1)) + graphTop, gridPaint);
        }
//draw the time labels at bottom
        if (startLabel != null) {
            canvas.drawText(startLabel, 45 * density, getHeight() - 8 * density, leftLabelPaint);
            canvas.drawText(endLabel, getWidth() - 10 * density, getHeight() - 8 * density, rightLabelPaint);
            //draw the duration label
            if (prefs.getInt("mode", 0) == 3) {
                Rect durationLabelBounds = measureLabelRect((getWidth() - 10 * density + 45 * density) / 2, getHeight() - 8 * density, durationLabel, centerLabelPaint);
                canvas.drawRect(durationLabelBounds, fillPaint);
                canvas.drawText(durationLabel, (getWidth() - 10 * density + 45 * density) / 2, getHeight() - 8 * density, highlightTextPaint);
            } else {
                canvas.drawText(durationLabel, (getWidth() - 10 * density + 45 * density) / 2, getHeight() - 8 * density, centerLabelPaint);
            }

        }

        //draw the path
        if (graphPath != null) {
            canvas.drawPath(graphPath, linePaint);
        }

        // The cursor shows only while the last touch is under 5 s old and inside the graph
        // horizontally. It goes away only at a draw after that time.
        if (System.currentTimeMillis() - lastTouchTime < 5000 && touchX > graphLeft && touchX < graphLeft + graphWidth) { //a touch event is recent, so display the cursor or line

            String inGraphLabel;
            if ((touchCount % 2) == 1) { //a vertical line (touchCount is an odd number) means we should indicate the current point in time along the x axis
                canvas.drawLine(touchX, graphTop + 1, touchX, graphBottom - 1, gridPaint);
                // Touch x becomes ms, then a sample index. At 100 ms per pixel, a touch 50 px
                // right of graphLeft is 5000 ms, which is index 5 at 1000 ms per sample. The
                // strict touchX > graphLeft check keeps the index non-negative, and min keeps it
                // inside displayData.
                int ticksOffset = Math.min(displayData.size() - 1, Math.round(msPerPixel * (touchX - graphLeft) / msPerSample));

                //print the text at the top of the line that indicates the time
                if (touchX > getWidth() / 3) {
                    canvas.drawText(timeSecondsFormat.format(windowStart + (long) (msPerPixel * (touchX - graphLeft))), touchX, graphTop + 18 * density, rightLabelPaint);
                    //print the text below the time to indicate the dB at that point
                    inGraphLabel = String.format(Locale.getDefault(), "%.2f dB", displayData.get(ticksOffset));
                    canvas.drawText(inGraphLabel, touchX, graphTop + 36 * density, rightLabelPaint);
                } else {
                    canvas.drawText(timeSecondsFormat.format(windowStart + (long) (msPerPixel * (touchX - graphLeft))), touchX, graphTop + 18 * density, axisTextPaint);
                    //print the text below the time to indicate the dB at that point
                    inGraphLabel = String.format(Locale.getDefault(), "%.2f dB", displayData.get(ticksOffset));
                    canvas.drawText(inGraphLabel, touchX, graphTop + 36 * density, axisTextPaint);
                }


            } else { //even number of touches, so draw a horizontal line
                //use the linear relationship between the canvas's graphtop/bottom and the axismax interpolated value at the corresponding point.
                float yDbValue = axisMin + (axisMax - axisMin) * (graphBottom - touchY) / (graphBottom - graphTop);
                String inGraphYLabel = String.format(Locale.getDefault(), "%.1f dB", yDbValue);
                canvas.drawText(inGraphYLabel, graphLeft + 5 * density, touchY - 1 * density, leftLabelPaint);

                canvas.drawLine(graphLeft, touchY, graphLeft + graphWidth, touchY, gridPaint);

                int valuesAbove = 0;
                int valuesBelow = 0;

                //find above/below ratio for text at top/bottom of graph
                for (int i = 0; i < displayData.size(); i++) { //for each value, calculate the y-coordinate
                    float yPosition = graphBottom - (graphBottom - graphTop) * (displayData.get(i) - axisMin) / (axisMax - axisMin);
                    //increment valuesAbove if the value is above the line
                    if (touchY >= yPosition) {
                        valuesAbove++;
                    } else {
                        valuesBelow++;
                    }
                }

                // n points span n - 1 intervals, so 10 points above at 1000 ms each give 9000 ms.
                long durationAbove = (long) (Math.max(0, valuesAbove - 1) * msPerSample);
                long durationBelow = (long) (Math.max(0, valuesBelow - 1) * msPerSample);

                int aboveRatio, belowRatio;

                // If both durations are 0, the float division gives NaN and Math.round returns 0,
                // so the split reads 0% above and 100% below.
                aboveRatio = Math.round(((float) durationAbove / (durationAbove + durationBelow)) * 100);
                belowRatio = 100 - aboveRatio;

                if (touchX > getWidth() / 3) {
                    // fullDurationFormat is in UTC, so 90000 ms gives "0 h 1 min 30 sec".
                    String graphLabelAbove = String.format(Locale.getDefault(), "%s (%d%%)", fullDurationFormat.format(durationAbove), aboveRatio);
                    canvas.drawText(graphLabelAbove, touchX, graphTop + 18 * density, rightLabelPaint);
                    String graphLabelBelow = String.format(Locale.getDefault(), "%s (%d%%)", fullDurationFormat.format(durationBelow), belowRatio);
                    canvas.drawText(graphLabelBelow, touchX, graphTop + graphBottom - 12 * density, rightLabelPaint);

                } else {
                    String graphLabelAbove = String.format(Locale.getDefault(), "%s (%d%%)", fullDurationFormat.format(durationAbove), aboveRatio);
                    canvas.drawText(graphLabelAbove, touchX, graphTop + 18 * density, axisTextPaint);
                    String graphLabelBelow = String.format(Locale.getDefault(), "%s (%d%%)", fullDurationFormat.format(durationBelow), belowRatio);
                    canvas.drawText(graphLabelBelow, touchX, graphTop + graphBottom - 12 * density, axisTextPaint);
                }
            }
        }
        canvas.save();
        // Rotates about the label's own point so "dB" reads bottom to top, centred in the topmost
        // grid band.
        canvas.rotate(-90, 47 * density, graphTop + (graphBottom - graphTop) / (gridDivisions + 1) / 2);
        canvas.drawText("dB", 47f * density, graphTop + (graphBottom - graphTop) / (gridDivisions + 1) / 2, unitLabelPaint);
        canvas.restore();
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        int widthMode = MeasureSpec.getMode(widthSpec);
        // UNSPECIFIED counts as unbounded, so the other dimension and the aspect ratio decide.
        int widthSize = (widthMode == MeasureSpec.UNSPECIFIED) ? Integer.MAX_VALUE : MeasureSpec.getSize(widthSpec);
        int heightMode = MeasureSpec.getMode(heightSpec);
        int heightSize = (heightMode == MeasureSpec.UNSPECIFIED) ? Integer.MAX_VALUE : MeasureSpec.getSize(heightSpec);

        // Width EXACTLY 1600 with height AT_MOST 1200 gives 1600 x 900. Height EXACTLY 900 with
        // width AT_MOST 1200 gives 1200 x 675, so the height then differs from the exact value
        // given.
        if (heightMode == MeasureSpec.EXACTLY && widthMode == MeasureSpec.EXACTLY) {
            // Parent has told us how big to be. So be it.
        } else if (heightMode == MeasureSpec.EXACTLY) {
            //Height is exactly what's given, width may be less
            widthSize = (int) Math.min(widthSize, heightSize * aspectRatio);
            //new height follows from the new width
            heightSize = (int) (widthSize / aspectRatio);
        } else if (widthMode == MeasureSpec.EXACTLY) {
            //Width is exactly what's given, height may be less
            heightSize = (int) Math.min(heightSize, widthSize / aspectRatio);
            //new width follows from the new height
            widthSize = (int) (heightSize * aspectRatio);
        } else {
            //Neither dimension is exact
            if (widthSize > heightSize * aspectRatio) {
                //Too wide, so scale the width down to the aspect ratio
                widthSize = (int) (heightSize * aspectRatio);
            } else {
                //Too tall, so scale the height down to the aspect ratio
                heightSize = (int) (widthSize / aspectRatio);
            }
        }
        setMeasuredDimension(widthSize, heightSize);
    }

    /**
     * onTouchEvent handles touch events for this graph.
     *
     * @param event the motionevent itself
     * @return true
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // ACTION_DOWN falls through on purpose: it bumps touchCount and then records the position
        // like MOVE and UP. Only DOWN counts, so each new gesture toggles between the vertical and
        // the horizontal cursor. Returning true keeps MOVE and UP coming after DOWN. Other
        // actions, such as ACTION_CANCEL, leave the cursor unchanged.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchCount++;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                touchX = event.getX();
                touchY = event.getY();
                lastTouchTime = System.currentTimeMillis();
                invalidate();
                break;
        }
        return true;
    }

    /**
     * highlightTextPaint the paint to use when highlighting text on the bottom of the graph
     */
    Paint highlightTextPaint;

    /**
     * centerLabelPaint a paint used for the duration label at the bottom-center of the graph
     */
    Paint centerLabelPaint;

    /**
     * fullDurationFormat a format to apply when printing duration labels (down to seconds)
     */
    SimpleDateFormat fullDurationFormat;

}
