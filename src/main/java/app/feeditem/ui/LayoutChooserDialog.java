/*
 * A single-choice dialog over LAYOUTS that pre-checks the module's current layout. On a pick it
 * stores the layout with setModuleLayout, tells the listener and closes. moduleId, module and both
 * listeners are public fields the caller sets after newInstance and before showing; none of them
 * is kept in the fragment's arguments.
 */
package app.feeditem.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Arrays;
import java.util.Locale;

import app.feeditem.util.Logger;

/** The list's layout chooser. */
public class LayoutChooserDialog extends DialogFragment {
    public interface OnLayoutSelectedListener {
        void onLayoutSelected(String layout);
    }

    /** The layouts FeedItemListFragment.configureLayout knows. */
    public static final String[] LAYOUTS = {"LIST", "LIST_RICH", "GRID", "GRID_COMPACT", "TILE", "CARD_MAGAZINE",
            "CARD_MAGAZINE_X2", "CARD_MAGAZINE_X3", "CARD_MAGAZINE_FLAT", "CARD_MAGAZINE_FLAT_X2",
            "CARD_MAGAZINE_FLAT_X3", "CARD_FLAT"};

    public Long moduleId;
    public Module module;
    public OnLayoutSelectedListener listener;
    public DialogInterface.OnDismissListener dismissListener;

    public static LayoutChooserDialog newInstance() {
        return new LayoutChooserDialog();
    }

    public void setDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] labels = new String[LAYOUTS.length];
        for (int i = 0; i < LAYOUTS.length; i++) {
            // Labels come from the constants, e.g. "CARD_MAGAZINE_X2" shows as "Card magazine x2".
            String label = LAYOUTS[i].replace('_', ' ').toLowerCase(Locale.ROOT);
            labels[i] = Character.toUpperCase(label.charAt(0)) + label.substring(1);
        }
        // No module, or a layout not in LAYOUTS, gives -1, so nothing is checked.
        int checked = module != null ? Arrays.asList(LAYOUTS).indexOf(module.getLayout()) : -1;
        return new MaterialAlertDialogBuilder(requireActivity())
                .setSingleChoiceItems(labels, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            ApplicationContext appContext = (ApplicationContext) requireActivity()
                                    .getApplicationContext();
                            // which indexes the labels, which were built in LAYOUTS order, so it
                            // maps straight back to the constant.
                            appContext.database.setModuleLayout(moduleId, LAYOUTS[which]);
                            if (listener != null) {
                                listener.onLayoutSelected(LAYOUTS[which]);
                            }
                        } catch (Exception ex) {
                            // A failed write is logged and skips the listener; the dialog still
                            // closes.
                            Logger.error(ex);
                        }
                        dismiss();
                    }
                }).create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The dismiss listener hears every dismissal, whether after a pick or a cancel.
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }
}
