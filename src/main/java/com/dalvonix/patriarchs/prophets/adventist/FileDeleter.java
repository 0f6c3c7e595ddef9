package com.dalvonix.patriarchs.prophets.adventist;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and tells its callback on the main thread.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    /** Told whether the file was deleted. */
    public interface DeleteCallback {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleted(success);
    }
}
