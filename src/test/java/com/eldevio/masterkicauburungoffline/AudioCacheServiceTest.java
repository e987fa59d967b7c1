/*
 * Drives AudioCacheService through its start actions against an HttpServer on a loopback port.
 * Each test calls the service's onStartCommand directly, then runs every service that call starts,
 * inline. It then reads back the AudioCache broadcasts sent meanwhile. A hit counter on the server
 * shows whether a download really made a request. The cache's own getters check the state after
 * the broadcasts.
 */
package com.eldevio.masterkicauburungoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** AudioCacheService started with its actions, as a screen's fallback does, against a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String X = "com.eldevio.masterkicauburungoffline.";
    private static final byte[] AUDIO = {1, 2, 3, 4, 5};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counts every request, whatever its path.
     */
    private final AtomicInteger hits = new AtomicInteger();
    private HttpServer server;
    private String base;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which base then reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            // A path ending in .html gets an HTML page with a text/html type. Every other path
            // gets the five AUDIO bytes as audio/mpeg.
            boolean html = exchange.getRequestURI().getPath().endsWith(".html");
            byte[] body = html ? "<html>not found</html>".getBytes() : AUDIO;
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Every test starts from this fresh, empty service.
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Starts the cache service, then runs each service it starts, its intent parcelled as startService does. */
    private List<Intent> start(AudioCacheService service, String action, String extra, Object value) throws Exception {
        // Broadcasts are only counted from here, so those of earlier calls in the same test are
        // left out.
        int before = shadowOf(app).getBroadcastIntents().size();
        Intent intent = new Intent(X + "AudioCache.action." + action, null, app, AudioCacheService.class);
        // Only a String value is added, so a null value sends the action with no extra.
        if (value instanceof String) intent.putExtra(X + "extra." + extra, (String) value);
        // AUTOPLAY is always set, so the tests can check it comes back on the result broadcast.
        service.onStartCommand(intent.putExtra(X + "extra.AUTOPLAY", true), 0, 1);
        // Drains services the cache started, including any that a handled intent starts in turn,
        // until none is left.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            // The intent is written to a Parcel and read back, as a real startService would pass
            // it, so its extras must survive parcelling.
            Parcel parcel = Parcel.obtain();
            next.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            next = Intent.CREATOR.createFromParcel(parcel);
            Service started = Robolectric.buildService(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Service.class), next).create().get();
            // getDeclaredMethod only looks at the started class itself, so that class must declare
            // onHandleIntent.
            started.getClass().getDeclaredMethod("onHandleIntent", Intent.class).invoke(started, next);
            // Idling after each service lets main-thread work it posted run before the next one
            // starts.
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents().subList(before, shadowOf(app).getBroadcastIntents().size())) {
            // STATUS_CHANGE broadcasts are dropped, so only the outcome names stay for the
            // assertions.
            if (i.getAction().startsWith(X + "AudioCache.broadcast.") && !i.getAction().endsWith("STATUS_CHANGE")) sent.add(i);
        }
        return sent;
    }

    private static String actions(List<Intent> sent) {
        StringBuilder names = new StringBuilder();
        // Keeps what follows the last dot. For example, an action ending in ".DOWNLOADED" adds
        // "DOWNLOADED ", and an empty list gives "".
        for (Intent i : sent) names.append(i.getAction().substring(i.getAction().lastIndexOf('.') + 1)).append(' ');
        return names.toString().trim();
    }

    @Test
    public void downloadWritesTheFileAndASecondOneFindsItInTheCache() throws Exception {
        String uri = base + "song.mp3";
        List<Intent> sent = start(cache, "DOWNLOAD", "FROM_URI", uri);
        assertEquals("DOWNLOADING DOWNLOADED", actions(sent));
        assertTrue(sent.get(1).getBooleanExtra(X + "extra.AUTOPLAY", false));
        String path = cache.getTargetPath(uri);
        assertEquals(path, sent.get(1).getStringExtra(X + "extra.TO_PATH"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(cache.isCached(uri));

        // A second download of the same uri only reports it as cached. The hit count staying at 1
        // shows no new request was made.
        assertEquals("ALREADY_IN_CACHE", actions(start(cache, "DOWNLOAD", "FROM_URI", uri)));
        assertEquals(1, hits.get());
        assertEquals(CacheItem.CacheState.READY, cache.getStatus(uri));
    }

    @Test
    public void anHtmlAnswerEndsInErrorAndLeavesNoCachedItem() throws Exception {
        String uri = base + "missing.html";
        // The server answers 200 here, so only the HTML reply itself can have led to ERROR.
        assertEquals("ERROR", actions(start(cache, "DOWNLOAD", "FROM_URI", uri)));
        assertEquals(CacheItem.CacheState.ERROR, cache.getStatus(uri));
        assertFalse(cache.isCached(uri));
        assertFalse(new File(cache.getTargetPath(uri)).exists());
    }

    @Test
    public void offlineNothingIsQueued() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A disconnected wifi network as the active one makes the device look offline.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // No broadcast, no request and no item means the download was turned away before anything
        // was queued.
        assertEquals("", actions(start(cache, "DOWNLOAD", "FROM_URI", base + "song.mp3")));
        assertEquals(0, hits.get());
        assertFalse(cache.contains(base + "song.mp3"));
    }

    @Test
    public void deleteRemovesTheFileAndBroadcastsDeleted() throws Exception {
        // AsyncTasks now run inline on the calling thread, so the delete finishes before start
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        String uri = base + "song.mp3";
        start(cache, "DOWNLOAD", "FROM_URI", uri);
        File file = new File(cache.getTargetPath(uri));
        List<Intent> sent = start(cache, "DELETE", "FROM_URI", uri);
        assertEquals("DELETED", actions(sent));
        assertEquals(file.getPath(), sent.get(0).getStringExtra(X + "extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void saveThenLoadBringsBackTheSameItemsAndStates() throws Exception {
        String song = base + "song.mp3", page = base + "page.html";
        start(cache, "DOWNLOAD", "FROM_URI", song);
        start(cache, "DOWNLOAD", "FROM_URI", page);
        // One downloaded item and one failed item are saved, so both states go through the file.
        assertEquals("SAVED", actions(start(cache, "SAVE_CACHE", "FILENAME", "test_cache.dat")));

        AudioCacheService other = Robolectric.buildService(AudioCacheService.class).create().get();
        assertFalse(other.contains(song));
        // The second service knows neither item until it loads the file.
        assertEquals("LOADED", actions(start(other, "LOAD_CACHE", "FILENAME", "test_cache.dat")));
        // The song comes back as DOWNLOADED, with its file still cached at the same target path.
        assertEquals(CacheItem.CacheState.DOWNLOADED, other.getStatus(song));
        assertTrue(other.isCached(song));
        assertEquals(cache.getTargetPath(song), other.getTargetPath(song));
        assertEquals(CacheItem.CacheState.ERROR, other.getStatus(page));
        assertFalse(other.isCached(page));
    }
}
