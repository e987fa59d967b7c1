package com.eldevio.masterkicauburungoffline;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's SHOUTcast status page, /7.html on the stream's server, and reads its one
 * line: current listeners, stream status, peak listeners, max listeners, unique listeners,
 * bitrate, song title.
 */
final class MetadataFetchTask extends TrackInfoTask<String, StreamMetadata> {

    /**
     * Receives the result of one fetch on the main thread.
     */
    interface FetchCallback {

        void onResult(StreamMetadata metadata);

        /**
         * Called before onError with the stream's url and the reason the fetch failed: -1 the
         * server has no status page (an HTTP error), -2 the request failed (no connection),
         * -3 the page holds no status line. Callers keep the url for -1 and -3 so the stream is not
         * fetched again.
         */
        default void onStatus(String html, int status) {
        }

        /**
         * Called when the fetch failed; unless overridden it hands on StreamMetadata.empty().
         */
        default void onError(String message) {
            onResult(StreamMetadata.empty());
        }
    }

    private final FetchCallback callback;
    private String url;
    /**
     * status and error are set only when doInBackground returns null.
     */
    private int status;
    private String error;

    MetadataFetchTask(FetchCallback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        url = urls[0];
        StringBuilder page = new StringBuilder();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // A SHOUTcast server sends the status page only to browsers, and the stream to others.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // Status -1, with a message such as "HTTP 404 Not Found".
                    return fail(-1, "HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                for (String line; (line = reader.readLine()) != null; ) {
                    page.append(line).append('\n');
                }
                reader.close();
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Status -2 covers failures to connect and to read.
            return fail(-2, e.toString());
        }

        // The body, with the tags taken out, is one line; the song title may hold commas.
        String[] fields = page.toString().replaceAll("<[^>]*>", "").trim().split(",", 7);
        try {
            // For example, "<body>12,1,40,100,30,128,A, B</body>" gives 12 current listeners,
            // online 1, bitrate 128 and the title "A, B", because the split stops at seven fields.
            StreamMetadata metadata = new StreamMetadata(fields[6]);
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.online = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            return metadata;
        } catch (RuntimeException e) {
            // Fewer than seven fields, or a field that is not a number, gives -3.
            return fail(-3, "No status line in: " + page);
        }
    }

    private StreamMetadata fail(int status, String error) {
        this.status = status;
        this.error = error;
        return null;
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        // A null result always comes from fail, so status and error are set.
        if (metadata != null) {
            callback.onResult(metadata);
        } else {
            callback.onStatus(url, status);
            callback.onError(error);
        }
    }
}
