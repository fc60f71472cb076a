/*
 * Looks up a colour resource through ContextCompat.getColor, so callers resolve colours one way on
 * every platform level.
 */
package app.compat.content;

import android.content.Context;

import androidx.core.content.ContextCompat;

public final class ColorCompat {
    /**
     * The colour of the given colour resource.
     */
    public static int getColor(Context context, int id) {
        return ContextCompat.getColor(context, id);
    }
}
