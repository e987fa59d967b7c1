package com.eldevio.masterkicauburungoffline;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The ordered tracks of one audio screen, with the selected track and the playback modes. Built
 * from the screen's resource arrays by a PlaylistExpander, and saved and loaded by a
 * PlaylistLoader.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    public enum AdvanceReason { MANUAL }

    /** The screen's playlist key, "AudioNNNNNN/playlist_...", which is also the asset folder. */
    public String id;
    public String name;
    public String folder;
    public String description;
    public String author;
    public String category;
    public String artwork;
    /** Only carried over from one playlist to the next by the playlist managers. */
    public String annotation, source, baseDirectory, lastModified, fullBaseDirectory, proxy,
            position, order, date, version, createdAt, ownerId, updatedAt, extra, language;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    /** The service's state while it plays this playlist; saved by the screens by name. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * setCurrentIndex does not check the range, so reads go through isValidIndex.
     */
    private int currentIndex = -1;
    /** The items' indexes in the order they play while shuffling; drawn by shuffle, null until then. */
    private List<Integer> playOrder;

    /**
     * Called before a screen compares its playlist with the service's. The comparisons keep no
     * state, so there is nothing to reset.
     */
    public static void prepare() {
    }

    /**
     * Whether the screen's tracks go through its playlist manager: true when any track is remote
     * (a file or a stream). Asset-only lists are built at once on the UI thread.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // Loops over files, so types needs an entry for each file. A type other than asset, file
        // or stream throws from valueOf.
        for (int i = 0; i < files.length; i++) {
            if (typeOf(types[i]) != PlayerType.ASSET) {
                return true;
            }
        }
        return false;
    }

    /** The types arrays name the kinds in lower case: "asset", "file" or "stream". */
    static PlayerType typeOf(String type) {
        // For example, " Stream " gives STREAM. Locale.US keeps the upper-casing the same under
        // every device language.
        return PlayerType.valueOf(type.trim().toUpperCase(Locale.US));
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    /** -1 when no track is selected. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /** Looks the item itself up; a rebuilt item is found with indexOfUri. */
    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri matches nothing, so the result is -1.
            if ((uri != null) && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Selects the track before the current one in play order, the last one from the first. */
    public void previous() {
        if (!items.isEmpty()) {
            int position = playPosition();
            // With 4 items, position 0 gives position 3, and no selection (-1) also gives the
            // last.
            currentIndex = indexAt(((position <= 0) ? items.size() : position) - 1);
        }
    }

    /** Selects the track after the current one in play order, the first one from the last. */
    public void advance(AdvanceReason reason) {
        if (!items.isEmpty()) {
            // With 4 items, position 3 gives 0, and no selection (-1) gives 0, the first.
            currentIndex = indexAt((playPosition() + 1) % items.size());
        }
    }

    /** Whether the current track is the last to play: the play order's last while shuffling, else the list's. */
    public boolean isLastInPlayOrder() {
        // Compares positions, not indexes: while shuffling, index 3 may be the first to play.
        return !items.isEmpty() && playPosition() == items.size() - 1;
    }

    /**
     * The current track's place in the play order, -1 when none is selected: in the drawn order
     * while shuffling (drawn first if there is none yet), else in the list order.
     */
    private int playPosition() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return currentIndex;
        }
        if (playOrder == null) {
            // The order is drawn the first time it is needed and kept until shuffle is called
            // again.
            shuffle();
        }
        // -1 when the current index is not in the order, which then counts as no selection.
        return playOrder.indexOf(currentIndex);
    }

    private int indexAt(int position) {
        // Called only after playPosition, which has drawn playOrder when shuffling.
        return (shuffleMode == ShuffleMode.SHUFFLE) ? playOrder.get(position) : position;
    }

    /** Draws a random play order; the tracks keep their places in the list and the selected one stays selected. */
    public void shuffle() {
        playOrder = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            playOrder.add(i);
        }
        // Covers every item; an empty list gives an empty order.
        Collections.shuffle(playOrder);
    }

    /** The same playlist: the same id, kept across expanding, saving and loading. */
    public boolean matches(Playlist other) {
        // Playlists without an id never match, not even themselves.
        return (other != null) && (id != null) && id.equals(other.id);
    }

    /** This very object. */
    public boolean isSameInstance(Object other) {
        return this == other;
    }

    /**
     * Builds a playlist from the four index-aligned track arrays (files, titles, descriptions,
     * types), on the UI thread for a screen or on a manager's worker thread, which may cancel it.
     */
    public static class PlaylistExpander {

        /** The playlist's id and asset folder. */
        public String path;
        public String className;
        public String name;
        public String description;
        public String author;
        public String category;
        public String artwork;
        public String annotation, source, baseDirectory, lastModified, fullBaseDirectory, proxy,
                position, order, date, version, createdAt, ownerId, updatedAt, extra, language;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        /**
         * Leaves path and name null, so a playlist built from this has no id and matches no other.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.path = id;
            this.name = name;
        }

        public PlaylistExpander withResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancelled expander adds nothing. A cancel from another thread also stops the loop
            // and leaves CANCELLED.
            if (state != PlaylistLoader.LoaderState.CANCELLED) {
                state = PlaylistLoader.LoaderState.RUNNING;
                for (int i = 0; (i < files.length) && !isCancelled(); i++) {
                    // The arrays are read at the same index, so titles, descriptions and types
                    // each need an entry for every file.
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], typeOf(types[i])));
                }
                // DONE only after every file; a cancel during the loop stays CANCELLED.
                if (!isCancelled()) {
                    state = PlaylistLoader.LoaderState.DONE;
                }
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = path;
            // The id doubles as the asset folder.
            playlist.folder = path;
            playlist.name = name;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.artwork = artwork;
            playlist.annotation = annotation;
            playlist.source = source;
            playlist.baseDirectory = baseDirectory;
            playlist.lastModified = lastModified;
            playlist.fullBaseDirectory = fullBaseDirectory;
            playlist.proxy = proxy;
            playlist.position = position;
            playlist.order = order;
            playlist.date = date;
            playlist.version = version;
            playlist.createdAt = createdAt;
            playlist.ownerId = ownerId;
            playlist.updatedAt = updatedAt;
            playlist.extra = extra;
            playlist.language = language;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The items are copied in; the new playlist starts with no selected track (-1) and no
            // drawn order.
            playlist.items.addAll(items);
            return playlist;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }

    /**
     * Saves a playlist to an internal storage file and loads it back. The file's first line is
     * the save time in epoch milliseconds, so that its age is known before the JSON body that
     * follows is read.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** Set to CANCELLED from the main thread to stop a load that has not started reading. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** The save time read by load. */
        public long timestamp;

        private Playlist playlist;
        private String body;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file's save time. A missing file throws FileNotFoundException; a file without
         * a save time fails.
         */
        public void load(Context context, String fileName) throws IOException {
            if (!start()) {
                return;
            }
            InputStream in = context.openFileInput(fileName);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            String text = bytes.toString("UTF-8");
            // For example, "123\n{...}" gives timestamp 123 and the rest as the body. With no
            // newline, end is -1 and substring throws, so the load ends FAILED.
            int end = text.indexOf('\n');
            try {
                timestamp = Long.parseLong(text.substring(0, end));
                body = text.substring(end + 1);
                // finish changes only a RUNNING state, so a cancel made meanwhile stays CANCELLED.
                finish(LoaderState.DONE);
            } catch (RuntimeException e) {
                finish(LoaderState.FAILED);
            }
        }

        /** Reads the body of the file opened by load. */
        public Playlist getPlaylist(Context context) throws IOException {
            try {
                // Needs a load that ended DONE; body is set only then.
                JSONObject json = new JSONObject(body);
                Playlist result = new Playlist();
                result.id = json.optString("id", null);
                result.name = json.optString("name", null);
                result.folder = json.optString("folder", null);
                result.description = json.optString("description", null);
                result.author = json.optString("author", null);
                result.category = json.optString("category", null);
                result.artwork = json.optString("artwork", null);
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                            track.optString("description", null), PlayerType.valueOf(track.getString("source")));
                    item.album = track.optString("album", null);
                    item.artist = track.optString("artist", null);
                    item.year = track.optString("year", null);
                    result.items.add(item);
                }
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e);
            }
        }

        /** Writes the playlist with the current time as its save time. */
        public void save(Context context, String fileName) throws IOException {
            if (!start()) {
                return;
            }
            JSONArray tracks = new JSONArray();
            String text;
            try {
                for (AudioItem item : playlist.items) {
                    // put with a null value leaves the key out, and optString(..., null) turns a
                    // missing key back into null on load.
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("source", item.source.name())
                            .put("album", item.album).put("artist", item.artist).put("year", item.year));
                }
                // Only these fields and the tracks are saved. The modes, the selection and the
                // other strings are not.
                text = System.currentTimeMillis() + "\n" + new JSONObject().put("id", playlist.id)
                        .put("name", playlist.name).put("folder", playlist.folder)
                        .put("description", playlist.description).put("author", playlist.author)
                        .put("category", playlist.category).put("artwork", playlist.artwork)
                        .put("tracks", tracks);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // MODE_PRIVATE without append replaces any earlier file of that name.
            OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            finish(LoaderState.DONE);
        }

        private boolean start() {
            // A cancel before start wins. Once RUNNING, a cancel only keeps finish from marking
            // DONE or FAILED.
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = LoaderState.RUNNING;
            return true;
        }

        private void finish(LoaderState result) {
            if (state == LoaderState.RUNNING) {
                state = result;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }
}
