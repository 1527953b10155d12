package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the files at the given paths in the background, then tells the callback on the main thread. */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
    /** Told whether every file was deleted. */
    public interface DeleteCallback {
        void onResult(boolean wasSuccessful);
    }

    private final DeleteCallback callback;

    public DeleteFileTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onResult(deleted);
    }
}
