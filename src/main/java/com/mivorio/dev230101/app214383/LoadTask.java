package com.mivorio.dev230101.app214383;

import android.os.AsyncTask;

/**
 * A background load that reports to a Callback on the main thread. A task that records an error
 * in the background reports onError instead of onComplete. A cancelled task reports nothing: its
 * callers cancel it when the result is no longer wanted (dialog cancelled, screen destroyed).
 */
public abstract class LoadTask<Params, Result> extends AsyncTask<Params, Object, Result>
{
    public interface Callback
    {
        void onError(LoadTask task, int errorCode, String errorMsg, boolean errorCanRetry);

        void onProgress(LoadTask task, Object progress);

        void onComplete(LoadTask task, boolean cancelled);
    }

    protected final Callback callback;
    /**
     * Written in the background by setError and read in onPostExecute on the main thread once the
     * task finishes.
     */
    private boolean failed;
    private int errorCode;
    private String errorMsg;
    private boolean errorCanRetry;

    protected LoadTask(Callback callback)
    {
        this.callback = callback;
    }

    /** Called from doInBackground; the error is reported once the task finishes. */
    protected void setError(int errorCode, String errorMsg, boolean errorCanRetry)
    {
        this.failed = true;
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
        this.errorCanRetry = errorCanRetry;
    }

    @Override
    protected void onProgressUpdate(Object... values)
    {
        if(this.callback != null)
            this.callback.onProgress(this, values != null && values.length > 0 ? values[0] : null);
    }

    @Override
    protected void onPostExecute(Result result)
    {
        if(this.callback == null)
            return;
        if(this.failed)
            this.callback.onError(this, this.errorCode, this.errorMsg, this.errorCanRetry);
        else
            this.callback.onComplete(this, false);
    }

    @Override
    protected void onCancelled(Result result)
    {
    }
}
