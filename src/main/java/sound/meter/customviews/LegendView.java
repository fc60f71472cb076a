/*
 * Draws VolumeGraphView's dataFloor and displayMax as a centred range with one decimal, reading
 * both statics on every draw.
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
 * The graph's legend: the range from its floor to its display maximum, in dB.
 */
public class LegendView extends View {
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LegendView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(ColorCompat.getColor(context, R.color.gray));
        paint.setTextSize(14 * getResources().getDisplayMetrics().density);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The baseline sits one descent above the bottom edge, so letters that hang below the line
        // stay inside the view.
        canvas.drawText(String.format(Locale.US, "%.1f - %.1f dB", VolumeGraphView.dataFloor, VolumeGraphView.displayMax), getWidth() / 2f, getHeight() - paint.descent(), paint);
    }
}
