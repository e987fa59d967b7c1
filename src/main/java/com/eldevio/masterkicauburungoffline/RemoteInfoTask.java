/*
 * Reads the tags of a remote url with MediaMetadataRetriever off the main thread, then reports
 * them on the main thread. A failure's text crosses from doInBackground to onPostExecute in the
 * error field.
 */
package com.eldevio.masterkicauburungoffline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file, given by its url, in the background and hands them to
 * the listener.
 */
final class RemoteInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;
    private String error;

    RemoteInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An empty header map sends no extra request headers; a bad or unreachable url throws
            // here and lands in the catch.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            error = e.toString();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // An error wins over the result, so a null from a failure is never reported as a file
        // without tags.
        if (error != null) {
            listener.onError(error);
        } else {
            listener.onTrackInfo(info);
        }
    }
}
