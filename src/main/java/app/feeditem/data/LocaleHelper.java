/*
 * Compares the resources' configured locale with Locale.getDefault() and rewrites the
 * configuration in place when they differ.
 */
package app.feeditem.data;

import android.app.Activity;
import android.content.res.Configuration;

import java.util.Locale;

public class LocaleHelper {
    /** Keeps the activity's resources on the default locale after a configuration change. */
    public static void apply(Activity activity) {
        Configuration config = activity.getResources().getConfiguration();
        if (!Locale.getDefault().equals(config.locale)) {
            config.setLocale(Locale.getDefault());
            // The edited configuration is applied together with the current display metrics.
            activity.getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());
        }
    }
}
