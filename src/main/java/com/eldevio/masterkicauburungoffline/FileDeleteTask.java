package com.eldevio.masterkicauburungoffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and hands the result to the callback on
 * the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

  public interface Callback {
    void onResult(boolean success);
  }

  private final FileDeleteTask.Callback callback;

  public FileDeleteTask(FileDeleteTask.Callback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    // Only the first path is used. The result is false when the file is missing or cannot be
    // removed.
    return new File(paths[0]).delete();
  }

  @Override
  protected void onPostExecute(Boolean success) {
    // With a null callback the result is dropped.
    if (callback != null) callback.onResult(success);
  }
}
