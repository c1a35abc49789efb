/*
 * Weighs the red, green and blue channels by brightness: "#808080" gives 128/255 ≈ 0.502, which is
 * above 0.5, so black.
 */
package app.feeditem.util;

import android.graphics.Color;

public class ColorUtils {
    /** White or black, whichever reads better on the given background colour ("#RRGGBB"). */
    public static int getContrastColor(String color) {
        int c = Color.parseColor(color);
        double luminance = (0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }
}
