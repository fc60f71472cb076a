/*
 * Rotates an image about its bottom centre to the angle it is given, and ignores a NaN angle.
 */
package sound.meter.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The meter's needle, turning about its bottom centre.
 */
public class NeedleView extends ImageView {

    public NeedleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param degrees -90 points left, 0 up and 90 right; NaN keeps the angle it has
     */
    public void setTargetRotationAngle(float degrees) {
        if (Float.isNaN(degrees)) {
            return;
        }
        // The pivot is taken from the current size on every call, so it follows the view through
        // layout and resizing.
        setPivotX(getWidth() / 2f);
        setPivotY(getHeight());
        setRotation(degrees);
    }
}
