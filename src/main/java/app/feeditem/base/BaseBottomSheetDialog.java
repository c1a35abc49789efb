/*
 * A material bottom sheet dialog that takes its theme resource at construction.
 */
package app.feeditem.base;

import android.content.Context;

import com.google.android.material.bottomsheet.BottomSheetDialog;

public class BaseBottomSheetDialog extends BottomSheetDialog {
    public BaseBottomSheetDialog(Context context, int theme) {
        super(context, theme);
    }
}
