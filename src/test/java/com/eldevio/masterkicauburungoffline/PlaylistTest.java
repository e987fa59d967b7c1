/*
 * Exercises Audio165359_PlaylistManager by calling onHandleIntent directly with the EXPAND, LOAD
 * and SAVE intents its screen sends, plus CANCEL through onStartCommand. It then checks the
 * broadcasts sent, the status readStatus reports, the saved file and the static current playlist.
 * Because that current playlist is static state, expand and load each set it before sending a
 * request. The remaining tests cover Playlist itself: index movement and wrap-around, shuffling
 * that leaves the list order alone, and how playlists and items are matched.
 */
package com.eldevio.masterkicauburungoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Audio165359's playlist manager, driven by the intents its screen sends, and the playlist rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static final String PREFIX = "com.eldevio.masterkicauburungoffline.Audio165359.PlaylistManager.";
    /**
     * Extra names carry no screen name, unlike the action and broadcast names built from PREFIX.
     */
    private static final String EXTRA = "com.eldevio.masterkicauburungoffline.PlaylistManager.extra.";
    private static final String FILE = "Audio165359_playlist.json";
    private static final String KEY = "Audio165359/playlist_637665_643741_165359";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created once per test; calling onHandleIntent on it runs each request synchronously on the
     * test thread.
     */
    private final Audio165359_PlaylistManager manager =
            Robolectric.buildIntentService(Audio165359_PlaylistManager.class).create().get();

    private Intent request(String action) {
        return new Intent(PREFIX + "action." + action, null, app, Audio165359_PlaylistManager.class);
    }

    /** As Audio165359.expandPlaylist sends it. */
    private void expand() {
        // The screen's expander carries only the folder key. EXPAND fills it from the four
        // resource arrays and, because SAVE_AFTER_EXPANDING is true, also writes it to FILE.
        Playlist.PlaylistExpander screenExpander = new Playlist.PlaylistExpander(app);
        screenExpander.path = KEY;
        Audio165359_PlaylistManager.setCurrentPlaylist(screenExpander.build());
        manager.onHandleIntent(request("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio165359_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio165359_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio165359_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio165359_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    private Intent load(long maxAge) {
        // Cleared first, so the playlist seen after a successful load is the one read from FILE.
        Audio165359_PlaylistManager.setCurrentPlaylist(null);
        manager.onHandleIntent(request("LOAD").putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
        return lastBroadcast();
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Throws if nothing has been broadcast yet.
        return sent.get(sent.size() - 1);
    }

    private static List<String> uris(Playlist playlist) {
        List<String> uris = new ArrayList<String>();
        for (int i = 0; i < playlist.size(); i++) {
            uris.add(playlist.getUri(i));
        }
        return uris;
    }

    /**
     * Checks the outcome three ways: the broadcast action, the STATUS extra holding the enum's
     * name, and the value readStatus reads back through the app context.
     */
    private void assertReport(Intent broadcast, String action, PlaylistStatus status) {
        assertEquals(PREFIX + "broadcast." + action, broadcast.getAction());
        assertEquals(status.name(), broadcast.getStringExtra(EXTRA + "STATUS"));
        assertEquals(status, Audio165359_PlaylistManager.readStatus(app));
    }

    @Test
    public void expandBuildsTheScreensTracksAndSavesThemForLoad() {
        expand();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // EXPAND broadcasts PLAYLIST_EXPANDED with the folder key as its id, then PLAYLIST_SAVED
        // because saving was requested.
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", sent.get(0).getAction());
        assertEquals(KEY, sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", sent.get(1).getAction());
        assertEquals(PlaylistStatus.SAVED, Audio165359_PlaylistManager.readStatus(app));
        Playlist expanded = Audio165359_PlaylistManager.getCurrentPlaylist();
        assertEquals(Arrays.asList("track1.wav", "track2.wav", "https://example.com/live/165359"), uris(expanded));
        assertEquals(KEY, expanded.folder);
        // The first track is an asset and the third a live stream.
        assertTrue(expanded.getItem(0).isAsset() && expanded.getItem(2).source.isLive());
        assertTrue(new File(app.getFilesDir(), FILE).exists());

        // 86400000 ms is one day; the file was just written, so it loads and the status becomes
        // FRESH.
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", load(86400000L).getAction());
        Playlist loaded = Audio165359_PlaylistManager.getCurrentPlaylist();
        assertEquals(uris(expanded), uris(loaded));
        // matches compares ids, so the loaded copy matches even though it is a different object.
        assertTrue(loaded.matches(expanded) && KEY.equals(loaded.folder));
        assertEquals("Tone 2", loaded.getItem(1).title);
        assertEquals(PlaylistStatus.FRESH, Audio165359_PlaylistManager.readStatus(app));
    }

    @Test
    public void loadReportsStaleOnlyPastTheMaxAgeAndMissingFiles() throws Exception {
        expand();
        File file = new File(app.getFilesDir(), FILE);
        String text = new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
        // The file's first line holds the save time in milliseconds; it is replaced with a time
        // two days back, and everything from the first newline on is kept.
        long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
        FileOutputStream out = new FileOutputStream(file);
        out.write((twoDaysAgo + text.substring(text.indexOf('\n'))).getBytes("UTF-8"));
        out.close();
        // Two days exceeds the one-day limit, so LOAD reports NOT_LOADED with status STALE.
        assertReport(load(86400000L), "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
        // A max age of 0 accepts any age.
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", load(0L).getAction());

        assertTrue(file.delete());
        // Once the file is gone, the same request reports NOT_FOUND.
        assertReport(load(86400000L), "PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);
    }

    @Test
    public void saveWithoutANameIsAnError() {
        expand();
        // An empty FILENAME is reported as an ERROR broadcast with status ERROR_SAVING.
        manager.onHandleIntent(request("SAVE").putExtra(EXTRA + "FILENAME", ""));
        assertReport(lastBroadcast(), "ERROR", PlaylistStatus.ERROR_SAVING);
    }

    @Test
    public void cancelMakesTheNextRequestReportCancelled() {
        expand();
        // CANCEL goes through onStartCommand rather than the handler queue, and the next request,
        // a LOAD, then reports CANCELLED_LOADING with an ERROR broadcast.
        manager.onStartCommand(request("CANCEL"), 0, 1);
        assertReport(load(86400000L), "ERROR", PlaylistStatus.CANCELLED_LOADING);
    }

    /**
     * Three tracks with uris a, b and c, one per source type; the descriptions array holds three
     * nulls.
     */
    private static Playlist playlist(String id) {
        return new Playlist.PlaylistExpander(id, "name").expand(new String[] {"a", "b", "c"},
                new String[] {"A", "B", "C"}, new String[3], new String[] {"asset", "file", "stream"}).build();
    }

    @Test
    public void currentIndexMovesAndWrapsAndShuffleKeepsEveryTrackOnce() {
        Playlist p = playlist("x");
        // A new playlist has no current track: the index is -1 and the item is null.
        assertEquals(-1, p.getCurrentIndex());
        assertNull(p.getCurrentItem());
        // Advancing from -1 reaches 0, previous from 0 wraps to the last index, 2, and advancing
        // from 2 wraps back to 0.
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertTrue(p.isCurrentIndex(0) && p.isValidIndex(2) && !p.isValidIndex(3));

        p.setCurrentIndex(1);
        AudioItem current = p.getCurrentItem();
        // shuffle changes only the play order: across eight draws, the current item and the uris
        // in list order stay the same.
        for (int draw = 0; draw < 8; draw++) {
            p.shuffle();
            assertSame(current, p.getCurrentItem());
            assertEquals(Arrays.asList("a", "b", "c"), uris(p));
        }

        // Shuffling steps through the drawn play order from any track, each track once.
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // For each start index, three SHUFFLE advances visit all three indices and end on start
        // again, so the drawn order is a cycle; previous followed by advance also returns to
        // start.
        for (int start = 0; start < p.size(); start++) {
            p.setCurrentIndex(start);
            Set<Integer> visited = new HashSet<Integer>();
            for (int i = 0; i < p.size(); i++) {
                p.advance(Playlist.AdvanceReason.MANUAL);
                visited.add(p.getCurrentIndex());
            }
            assertEquals(new HashSet<Integer>(Arrays.asList(0, 1, 2)), visited);
            assertEquals(start, p.getCurrentIndex());
            p.previous();
            p.advance(Playlist.AdvanceReason.MANUAL);
            assertEquals(start, p.getCurrentIndex());
        }
    }

    @Test
    public void matchesComparesIdsAndIsSameInstanceTheObject() {
        Playlist p = playlist("x");
        Playlist rebuilt = playlist("x");
        // matches compares ids, while isSameInstance is true only for the very same object;
        // matches(null) is false.
        assertTrue(p.matches(rebuilt) && !p.isSameInstance(rebuilt) && p.isSameInstance(p));
        assertFalse(p.matches(playlist("y")) || p.matches(null));
        // A rebuilt track is found by its uri, not as the same item; no track matches empty().
        assertEquals(-1, p.indexOf(rebuilt.getItem(1)));
        assertEquals(1, p.indexOfUri(rebuilt.getItem(1).uri));
        assertTrue(AudioItem.areSame(p.getItem(1), rebuilt.getItem(1)));
        assertFalse(AudioItem.areSame(p.getItem(1), AudioItem.empty()));
    }
}
