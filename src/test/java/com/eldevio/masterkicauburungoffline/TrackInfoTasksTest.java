/*
 * Runs the three track-info tasks and records every callback, in arrival order, in the shared got
 * list, so each test checks a single list. run waits up to ten seconds for a task's background
 * result, then idles the main looper so results delivered there reach got before the assertions.
 * Tag data comes from ShadowMediaMetadataRetriever entries keyed by data source, and status pages
 * come from a local HTTP server.
 */
package com.eldevio.masterkicauburungoffline;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addException;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    private final List<Object> got = new ArrayList<>();

    /**
     * Reduces each result to title, artist, album and year, and keeps null as null, so the
     * recorded results compare with equals.
     */
    private final TrackInfoListener listener = info -> got.add(info == null ? null
            : Arrays.asList(info.title, info.artist, info.album, info.year));

    /**
     * onResult records the metadata object; onStatus records the status number and its string
     * argument, which the assertions show is the url.
     */
    private final MetadataFetchTask.FetchCallback callback = new MetadataFetchTask.FetchCallback() {
        @Override
        public void onResult(StreamMetadata metadata) {
            got.add(metadata);
        }

        @Override
        public void onStatus(String html, int status) {
            got.add(status + " " + html);
        }
    };

    @SafeVarargs
    private final <P> void run(TrackInfoTask<P, ?> task, P... params) throws Exception {
        // get throws a TimeoutException if the task takes longer than ten seconds.
        task.execute(params).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void assetTaskHandsTheAssetsTagsOrNullWithoutTags() throws Exception {
        String folder = "Audio165359/playlist_637665_643741_165359/";
        // Tags are keyed by descriptor, offset and length, so only track1's source carries them;
        // track2 has none, and its task hands null.
        AssetFileDescriptor tagged = RuntimeEnvironment.getApplication().getAssets().openFd(folder + "track1.wav");
        DataSource source = DataSource.toDataSource(tagged.getFileDescriptor(), tagged.getStartOffset(), tagged.getLength());
        addMetadata(source, METADATA_KEY_TITLE, "Kicau");
        addMetadata(source, METADATA_KEY_ARTIST, "Murai");
        addMetadata(source, METADATA_KEY_ALBUM, "Masteran");
        addMetadata(source, METADATA_KEY_YEAR, "2020");
        run(new AssetInfoTask(listener), tagged);
        run(new AssetInfoTask(listener), RuntimeEnvironment.getApplication().getAssets().openFd(folder + "track2.wav"));
        assertEquals(Arrays.asList(Arrays.asList("Kicau", "Murai", "Masteran", "2020"), null), got);
    }

    @Test
    public void remoteTaskHandsTheUrlsTagsOrNullWhenUnreadable() throws Exception {
        // a.mp3 is given only a title and a year, so artist and album come back null; reading
        // b.mp3 throws, so its task hands null.
        addMetadata("http://songs.invalid/a.mp3", METADATA_KEY_TITLE, "Kicau");
        addMetadata("http://songs.invalid/a.mp3", METADATA_KEY_YEAR, "2020");
        addException(DataSource.toDataSource("http://songs.invalid/b.mp3"), new IllegalArgumentException("bad"));
        run(new RemoteInfoTask(listener), "http://songs.invalid/a.mp3");
        run(new RemoteInfoTask(listener), "http://songs.invalid/b.mp3");
        assertEquals(Arrays.asList(Arrays.asList("Kicau", null, null, "2020"), null), got);
    }

    @Test
    public void metadataTaskParsesTheStatusPageOrReportsWhyNot() throws Exception {
        // Held in an array so the handler lambda serves whatever page the test puts there later.
        final String[] page = {"<html><body>12,1,30,100,9,128,Murai - Kicau, pagi</body></html>"};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page[0].getBytes("UTF-8");
            // Pages not starting with "<" are served with status 404.
            exchange.sendResponseHeaders(page[0].startsWith("<") ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        try {
            run(new MetadataFetchTask(callback), url);
            StreamMetadata metadata = (StreamMetadata) got.remove(0);
            assertEquals("Murai - Kicau, pagi", metadata.getSongTitle());
            // The six leading comma fields fill current, online, peak, max and unique listeners
            // and the bitrate; everything after the sixth comma, including later commas, is the
            // song title.
            assertEquals(Arrays.asList(12, 1, 30, 100, 9, 128), Arrays.asList(metadata.currentListeners,
                    metadata.online, metadata.peakListeners, metadata.maxListeners, metadata.uniqueListeners, metadata.bitrate));

            // A page without the number list gives status -3, and the 404 page gives -1; each
            // failure also hands StreamMetadata.empty() to onResult, after the status.
            page[0] = "<html><body>Not a status line</body></html>";
            run(new MetadataFetchTask(callback), url);
            page[0] = "missing";
            run(new MetadataFetchTask(callback), url);
        } finally {
            server.stop(0);
        }
        // Once the server has stopped, the connection fails and gives status -2.
        run(new MetadataFetchTask(callback), url);
        // StreamMetadata has no equals(): the empty() entries match by identity.
        assertEquals(Arrays.asList("-3 " + url, StreamMetadata.empty(), "-1 " + url, StreamMetadata.empty(),
                "-2 " + url, StreamMetadata.empty()), got);
    }
}
