/*
 * Drives AudioService and SoundboardService under Robolectric the way a screen would. Each test
 * binds a service, hands it the Audio165363 playlist, sends action intents through onStartCommand,
 * then idles the main looper so the queued work runs. Results are read from the service's getters,
 * its foreground notification, and the STATE_CHANGED and ERROR broadcasts that states() collects.
 * setUp makes every source two seconds long, so idling 2000 ms plays one track to its end. The
 * seen counter is shared across calls, so each states() call returns only broadcasts sent since
 * the previous call.
 */
package com.eldevio.masterkicauburungoffline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** AudioService and SoundboardService bound and started as a screen does, on Audio165363's shipped tracks. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Package prefix joined to short names to form every action, extra and broadcast string used
     * below.
     */
    private static final String X = "com.eldevio.masterkicauburungoffline.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced on each bind, so a test that binds again then works on the new service.
     */
    private AudioService service;
    private Playlist playlist;
    /**
     * Number of broadcasts already returned by states(); it starts at 0 and only grows.
     */
    private int seen;

    @Before
    public void setUp() {
        // Every source plays for two seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // The folder path is set before withResources and build, and the four resource arrays
        // supply each track's file, title, description and type.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.path = "Audio165363/playlist_637665_643741_165363";
        playlist = expander.withResources(app, R.array.Audio165363_track_files, R.array.Audio165363_track_titles,
                R.array.Audio165363_track_descriptions, R.array.Audio165363_track_types).build();
    }

    /** Binds as the screens' onStart does and hands over the playlist as their onServiceConnected does. */
    private void bind(Class<? extends AudioService> type) {
        // This instance only supplies the binder; the service under test is whatever the binder's
        // serviceRef yields.
        AudioService bound = Robolectric.buildService(type).create().get();
        service = (AudioService) ((ServiceBinder) bound.onBind(new Intent(X + "audio.action.START"))).serviceRef.get();
        // In the order a screen's onServiceConnected uses: playlist first, then the retry count
        // reset to 0 and autoplay turned off.
        service.setPlaylist(playlist);
        service.retryCount = 0;
        service.setAutoPlay(false);
    }

    /**
     * A trackIndex of -1 sends no TRACK_INDEX extra; startId is fixed at 1, and idling afterwards
     * lets preparation and its broadcasts finish before the caller checks them.
     */
    private void start(String action, int trackIndex) {
        Intent intent = new Intent(action, (Uri) null, app, service.getClass());
        if (trackIndex >= 0) {
            intent.putExtra(X + "extra.TRACK_INDEX", trackIndex);
        }
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The STATE_CHANGED states (and ERROR messages) broadcast since the last call. */
    private List<String> states() {
        List<Intent> all = shadowOf(app).getBroadcastIntents();
        List<String> states = new ArrayList<>();
        // Starting at seen skips broadcasts an earlier call returned; broadcasts with other
        // actions are ignored.
        for (Intent intent : all.subList(seen, all.size())) {
            if ((X + "broadcast.STATE_CHANGED").equals(intent.getAction())) {
                states.add(intent.getStringExtra(X + "extra.STATE"));
            } else if ((X + "broadcast.ERROR").equals(intent.getAction())) {
                states.add(intent.getStringExtra(X + "extra.ERROR_MESSAGE"));
            }
        }
        seen = all.size();
        return states;
    }

    /**
     * Moves the main looper's clock forward by millis, running playback events that fall due, such
     * as a two-second track ending after 2000 ms.
     */
    private void playFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playPauseResumeStopNextAndPrevious() {
        bind(AudioService.class);
        // Index 1 is the second track, Tone 2, and playing it broadcasts Preparing and then
        // Playing.
        start(service.getPlayAction(), 1);
        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals("Tone 2", service.getNowPlayingText());
        assertEquals(2000, service.getDuration());
        assertEquals("Tone 2 (playing)", shadowOf(service).getLastForegroundNotification().extras
                .getCharSequence(Notification.EXTRA_TEXT).toString());

        start(service.getPauseAction(), -1);
        assertEquals(List.of("Paused"), states());
        // Playing the same index while paused resumes it: only Playing is broadcast, with no new
        // Preparing.
        start(service.getPlayAction(), 1);
        assertEquals(List.of("Playing"), states());

        // From the last of two tracks, next wraps to Tone 1 and previous returns to Tone 2, and
        // each change prepares anew, giving two Preparing and Playing pairs.
        start(service.getNextAction(), -1);
        assertEquals("Tone 1", service.getCurrentItem().title);
        start(service.getPrevAction(), -1);
        assertEquals("Tone 2", service.getCurrentItem().title);
        assertEquals(List.of("Preparing", "Playing", "Preparing", "Playing"), states());

        start(service.getStopAction(), -1);
        assertEquals(List.of("Stopped"), states());
        // With nothing playing, the now-playing text falls back to the no_track string.
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
    }

    @Test
    public void aCompletedTrackFollowsTheRepeatMode() {
        bind(AudioService.class);
        // With the default repeat mode, Tone 1's end moves on to Tone 2, and Tone 2's end, the
        // last track, stops playback.
        start(service.getPlayAction(), 0);
        playFor(2000);
        assertEquals("Tone 2", service.getCurrentItem().title);
        playFor(2000);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());

        // ONE_TRACK replays Tone 2 at its end instead of moving on.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        start(service.getPlayAction(), 1);
        playFor(2000);
        assertEquals("Tone 2", service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        // ALL_TRACKS wraps from the last track back to Tone 1.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        playFor(2000);
        assertEquals("Tone 1", service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        // Shuffled with repeat off: every track once, up to the play order's last, which here is Tone 1.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Redraws up to 64 times until advancing from -1 lands on index 1, meaning the shuffled
        // order is Tone 2 then Tone 1; the bound keeps the loop from running forever.
        for (int draw = 0; draw < 64 && playlist.getCurrentIndex() != 1; draw++) {
            playlist.shuffle();
            playlist.setCurrentIndex(-1);
            playlist.advance(Playlist.AdvanceReason.MANUAL);
        }
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // Tone 2 is first in that order, so its end plays Tone 1, and Tone 1's end stops playback
        // because repeat is off.
        start(service.getPlayAction(), 1);
        playFor(2000);
        assertEquals("Tone 1", service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        playFor(2000);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void anUnplayableSourceBroadcastsError() {
        // A source that drops once while it plays is tried again, on each track that playback reaches.
        int[] loads = {0};
        // Loads 1 and 3 schedule an error 500 ms in, while loads 2 and 4 play cleanly. Tone 1's
        // first load fails at 500 ms and its retry plays until 2500 ms. Tone 2's first load then
        // fails at 3000 ms and is retried, which makes four loads.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(2000, 0);
            if (loads[0]++ % 2 == 0) {
                info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
            return info;
        });
        bind(AudioService.class);
        start(service.getPlayAction(), 0);
        playFor(3000);
        assertEquals("Tone 2", service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(4, loads[0]);
        // Discards the broadcasts so far, so the next check sees only the second service's.
        states();

        // A one-track playlist whose asset file is absent, bound to a new service.
        playlist = new Playlist.PlaylistExpander("Audio165363/playlist_637665_643741_165363", null)
                .expand(new String[]{"missing.wav"}, new String[]{"Gone"}, new String[]{""}, new String[]{"asset"}).build();
        bind(AudioService.class);
        start(service.getPlayAction(), 0);
        // A source that cannot be opened stops playback, and the error message names the track's
        // title.
        assertEquals(List.of("Stopped", "Unable to play Gone."), states());
    }

    @Test
    public void soundboardRestartsAndActsOnlyInItsState() {
        bind(SoundboardService.class);
        // Before anything has played, both conditional actions do nothing and broadcast no state.
        start(X + "soundboard.action.PLAY_IF_PAUSED", 0);
        start(X + "soundboard.action.PAUSE_IF_PLAYING", -1);
        assertEquals(List.of(), states());

        start(X + "soundboard.action.PLAY", 0);
        playFor(1500);
        // PLAY while playing restarts the track at position 0 without a new state broadcast.
        start(X + "soundboard.action.PLAY", 0);
        assertEquals(0, service.getPosition());
        // PLAY_IF_PAUSED while playing and the second PAUSE_IF_PLAYING while paused are no-ops, so
        // exactly one Paused and one Playing follow the first pair.
        start(X + "soundboard.action.PLAY_IF_PAUSED", 0);
        start(X + "soundboard.action.PAUSE_IF_PLAYING", -1);
        start(X + "soundboard.action.PAUSE_IF_PLAYING", -1);
        start(X + "soundboard.action.PLAY_IF_PAUSED", 0);
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing"), states());

        // The URL action carries its source as the intent's data, which becomes the current item's
        // uri and is prepared and played.
        Intent url = new Intent(X + "soundboard.action.URL", Uri.parse("https://example.com/chirp.mp3"));
        service.onStartCommand(url, 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://example.com/chirp.mp3", service.getCurrentItem().uri);
        assertEquals(List.of("Preparing", "Playing"), states());
    }
}
