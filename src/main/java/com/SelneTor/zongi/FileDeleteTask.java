/*
 * Deletes the given paths on a background thread and reports one combined outcome to the listener
 * on the main thread.
 */
package com.SelneTor.zongi;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and tells its listener whether all of them are gone.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface Listener {
        void onDeleted(boolean succeeded);
    }

    private final Listener listener;

    FileDeleteTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean succeeded = true;
        for (String path : paths) {
            File file = new File(path);
            // A file that is already missing counts as deleted, and one failure makes the whole
            // result false; passing no paths gives true.
            succeeded &= file.delete() || !file.exists();
        }
        return succeeded;
    }

    @Override
    protected void onPostExecute(Boolean succeeded) {
        listener.onDeleted(succeeded);
    }
}
