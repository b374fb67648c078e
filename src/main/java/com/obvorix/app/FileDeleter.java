package com.obvorix.app;

import android.os.AsyncTask;

import java.io.File;


/**
 * Deletes the file at the path given to execute(path) off the main thread, then reports on the
 * main thread whether it was deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {


    public interface DeleteCallback {
        void onComplete (boolean result);
        }


    private final DeleteCallback callback;


    public FileDeleter (final DeleteCallback callback)
    {
        this.callback = callback;
        }


    @Override
    protected Boolean doInBackground (final String... paths)
    {
        return new File(paths[0]).delete();
        }


    @Override
    protected void onPostExecute (final Boolean result)
    {
        if (callback != null)
            callback.onComplete(result);
        }


}
