/*
 * Holds one SyncListener for its lifetime and calls it from onReceive with the whole intent.
 */
package app.feeditem.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Hands the sync-finished broadcast to its listener. */
public class SyncReceiver extends BroadcastReceiver {
    public final SyncListener listener;

    /**
     * The listener is called without a null check, so it must be non-null.
     */
    public SyncReceiver(SyncListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        listener.onSyncFinished(intent);
    }
}
