package app.feeditem.ui;

import android.content.DialogInterface;

import androidx.fragment.app.DialogFragment;

import com.appyet.data.Module;

/** The list's layout chooser. */
public class PlaybackSpeedDialog extends DialogFragment {
    public interface OnLayoutSelectedListener {
        void onLayoutSelected(String layout);
    }

    public Long moduleId;
    public Module module;
    public OnLayoutSelectedListener listener;
    public DialogInterface.OnDismissListener dismissListener;

    public static PlaybackSpeedDialog newInstance() {
        return new PlaybackSpeedDialog();
    }

    public void setDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
    }
}
