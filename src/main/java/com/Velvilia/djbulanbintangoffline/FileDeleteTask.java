package com.Velvilia.djbulanbintangoffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on it whether every one was deleted.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface DeleteResultListener {
        void onResult(boolean deleted);
    }

    private final DeleteResultListener listener;

    FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // &= still calls delete on every path after one fails, so one failure does not stop
            // the rest. The result is true only if all were deleted, and true when no path is
            // given.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        listener.onResult(deleted);
    }
}
