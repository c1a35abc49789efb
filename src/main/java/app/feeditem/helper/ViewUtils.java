/*
 * Converts dp to pixels with rounding: at density 2, 4.3 dp gives 9.
 */
package app.feeditem.helper;

import android.content.Context;

public class ViewUtils {
    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
