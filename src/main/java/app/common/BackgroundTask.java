package app.common;

import android.os.AsyncTask;

/**
 * The app's background task: AsyncTask's execute, getStatus, Status and its callbacks.
 */
public abstract class BackgroundTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
