/*
 * A callback for the end of a sync, given the broadcast intent.
 */
package app.feeditem.receiver;

import android.content.Intent;

public interface SyncListener {
    void onSyncFinished(Intent extras);
}
