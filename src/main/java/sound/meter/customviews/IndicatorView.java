/*
 * Draws a half-circle outline centred on the bottom middle of the view. Its left and right ends
 * are labelled with VolumeGraphView's dataMin and dataMax, rounded to whole numbers. Both statics
 * are read on every draw, so update only has to invalidate.
 */
package sound.meter.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Locale;

import app.compat.content.ColorCompat;
import sound.meter.R;

/**
 * The dial behind the needle: a half circle from the graph's minimum (left) to its maximum
 * (right), the range that the needle angle maps.
 */
public class IndicatorView extends View {
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public IndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(ColorCompat.getColor(context, R.color.gray));
        paint.setTextSize(12 * getResources().getDisplayMetrics().density);
    }

    public void update() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The radius leaves one text height for the labels. For width 400, height 150 and text
        // size 24, it is min(200, 150) - 24 = 126.
        float radius = Math.min(getWidth() / 2f, getHeight()) - paint.getTextSize();
        paint.setStyle(Paint.Style.STROKE);
        // The oval is centred on the bottom edge, and a 180 degree sweep starting at 180 draws
        // only its upper half.
        canvas.drawArc(getWidth() / 2f - radius, getHeight() - radius, getWidth() / 2f + radius, getHeight() + radius, 180, 180, false, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(String.format(Locale.US, "%.0f", VolumeGraphView.dataMin), 0, getHeight(), paint);
        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(String.format(Locale.US, "%.0f", VolumeGraphView.dataMax), getWidth(), getHeight(), paint);
    }
}
