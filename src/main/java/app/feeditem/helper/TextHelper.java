/*
 * Looks up strings by name at runtime, for text that may hold a resource reference.
 */
package app.feeditem.helper;

import android.content.Context;

public class TextHelper {
    /**
     * A name of the form "@string/key" is read from the app's strings; any other text is shown as
     * it is.
     */
    public static String localize(Context context, String text) {
        if (text != null && text.startsWith("@string/")) {
            // substring(8) drops the prefix; an unknown key gives id 0, and the text comes back
            // unchanged.
            int id = context.getResources().getIdentifier(text.substring(8), "string", context.getPackageName());
            if (id != 0) {
                return context.getString(id);
            }
        }
        return text;
    }
}
