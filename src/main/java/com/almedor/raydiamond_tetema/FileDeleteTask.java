/*
 * Deletes each given path on a worker thread and hands one overall result to the callback on the
 * main thread.
 */
package com.almedor.raydiamond_tetema;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether all of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // One failed path does not stop the others from being deleted.
        boolean success = true;
        for (String path : paths) {
            // A null or empty path counts as a failure, as nothing can be deleted.
            if (path == null || path.length() == 0) {
                success = false;
                continue;
            }
            File file = new File(path);
            // A file that is already gone counts as deleted: delete returns false but exists is
            // false too.
            if (!file.delete() && file.exists()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // A null callback just runs the deletes with no report.
        if (this.callback != null) {
            this.callback.onDeleted(success);
        }
    }
}
