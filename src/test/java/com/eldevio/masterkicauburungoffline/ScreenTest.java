/*
 * Runs the same user flows against each audio screen listed in screens(), one run per class. Each
 * test opens the screen through Activity000's list, then drives it by clicks, option items and
 * context menu groups. A single AudioService created in setUp serves both the binding and every
 * started AudioService intent, which pump() delivers to it. Results are then read from that
 * service, from shared preferences and from the broadcasts sent. Expected titles, files,
 * descriptions and types come from string arrays named after the screen's simple name, found by
 * reflection on R.array.
 */
package com.eldevio.masterkicauburungoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.SeekBar;

import com.android.internal.view.menu.ContextMenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.OutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Every audio screen, run from the start as a user runs it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {

    /**
     * The name pattern labels each run with the screen class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{
                {Audio165359.class},
                {Audio165361.class},
                {Audio165363.class},
                {Audio165368.class},
                {Audio165373.class},
                {Audio165375.class},
                {Audio165376.class},
                {Audio165377.class},
                {Audio165379.class},
                {Audio165380.class},
                {Audio165381.class},
                {Audio165385.class},
                {Audio165386.class},
        });
    }

    private final Class<? extends Activity> screen;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This one instance is returned on bind and also receives started commands in pump(), so
     * playback state read here reflects both paths.
     */
    private AudioService service;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public ScreenTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() {
        // The host's part: every source plays for three seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
    }

    /** Opens the screen from the start's list, as a tap on its title does. */
    private void open() {
        Activity start = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = start.findViewById(android.R.id.list);
        // The screen's index in SCREENS is used both as the list row and as the index into TITLES,
        // so the two arrays must stay parallel.
        int position = Arrays.asList(Activity000.SCREENS).indexOf(screen);
        assertEquals(title(), list.getItemAtPosition(position));
        shadowOf(list).performItemClick(position);
        // The intent the click started is reused, so any extras the start screen puts on it reach
        // the opened screen.
        Intent intent = shadowOf(start).getNextStartedActivity();
        controller = Robolectric.buildActivity(screen, intent).setup();
        activity = controller.get();
        // Services the screen starts while being set up are handled before any test step runs.
        pump();
    }

    /** Delivers what the screen started to the services, as the system would, until all is quiet. */
    private void pump() {
        // At most 20 rounds. Each round idles the main looper first so posted work can start
        // services, then handles one started intent. Anything still queued after the twentieth
        // round is left undelivered.
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            // No more started services means the screen is quiet.
            if (intent == null) {
                return;
            }
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                // AudioService intents go to the shared instance rather than a new one, so the
                // state checks see their effect.
                service.onStartCommand(intent, 0, 1);
            } else {
                try {
                    Class<? extends Service> type = Class.forName(name).asSubclass(Service.class);
                    // An IntentService does its work synchronously through handleIntent. Any other
                    // service gets a single start command on a freshly built instance.
                    if (IntentService.class.isAssignableFrom(type)) {
                        Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent();
                    } else {
                        Robolectric.buildService(type, intent).create().startCommand(0, 1);
                    }
                } catch (ClassNotFoundException e) {
                    // A started component whose class cannot be loaded fails the test.
                    throw new AssertionError(e);
                }
            }
        }
    }

    private String title() {
        return app.getString(Activity000.TITLES[Arrays.asList(Activity000.SCREENS).indexOf(screen)]);
    }

    private String[] titles() {
        // For Audio165380 this reads the array "Audio165380_track_titles".
        return app.getResources().getStringArray(resource(screen.getSimpleName() + "_track_titles"));
    }

    private static int resource(String name) {
        try {
            // The field is static, so getInt takes null. A missing array name surfaces as an
            // AssertionError.
            return R.array.class.getField(name).getInt(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private View row(int position) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Rows are children of the recycler's first child, not of the recycler itself. A position
        // therefore counts only views that are laid out.
        return ((ViewGroup) recycler.getChildAt(0)).getChildAt(position);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void opensFromTheStartWithItsTitleAndTracks() {
        open();
        assertEquals(title(), activity.getTitle().toString());
        String[] titles = titles();
        for (int i = 0; i < titles.length; i++) {
            // Every row, in order, must show the array entry with the same index.
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
    }

    @Test
    public void tapOnARowPlaysThatTrack() {
        open();
        row(1).performClick();
        pump();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(titles()[1], text(R.id.track_title));
        // 3000 ms from the media info provider is formatted as minutes and two-digit seconds.
        assertEquals("0:03", text(R.id.time_total));
        assertTrue(activity.findViewById(R.id.seekbar).isEnabled());
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        pump();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        pump();
    }

    /** Opens the row's context menu as a long press does and chooses the item of the group. */
    private void contextMenu(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Only the first item of the group is chosen. Services it starts are handled before
            // returning.
            if (item.getGroupId() == group) {
                activity.onContextItemSelected(item);
                pump();
                return;
            }
        }
        throw new AssertionError("no item in group " + group);
    }

    private String nowPlaying() {
        // Reads the title of the service's current item, not what the screen shows.
        return service.getCurrentItem().title;
    }

    private String pref(String key) {
        // Reads mode 0 preferences named by the package prefix plus "AudioActivity". An absent key
        // yields null.
        return app.getSharedPreferences(X + "AudioActivity", 0).getString(key, null);
    }

    /**
     * Prefix shared by the preference file name and the action and extra names built below.
     */
    private static final String X = "com.eldevio.masterkicauburungoffline.";

    @Test
    public void pausePlayAndStop() {
        open();
        row(0).performClick();
        pump();
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // The activity is paused and stopped, but the service stays in the Paused state.
        controller.pause().stop();
        // A screen left while paused blinks no more.
        View time = activity.findViewById(R.id.time_current);
        // The view is forced visible, then time is advanced 4 × 250 ms = one second. It must stay
        // visible at every step, so no timer toggles it once the screen is stopped.
        time.setVisibility(View.VISIBLE);
        for (int step = 0; step < 4; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            assertEquals(View.VISIBLE, time.getVisibility());
        }
        // Resumes the lifecycle and handles services started on return, before play is pressed.
        controller.start().resume();
        pump();
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void aPlaylistFileWithoutASaveTimeFailsToLoad() throws Exception {
        String name = screen.getSimpleName();
        // "{}" is a JSON object with no fields at all.
        try (OutputStream out = app.openFileOutput(name + "_playlist.json", 0)) {
            out.write("{}".getBytes("UTF-8"));
        }
        // Each screen has its own manager class named after it with "_PlaylistManager" appended.
        Class<? extends IntentService> manager = Class.forName(screen.getName() + "_PlaylistManager").asSubclass(IntentService.class);
        Intent load = new Intent(X + name + ".PlaylistManager.action.LOAD", null, app, manager);
        load.putExtra(X + "PlaylistManager.extra.FILENAME", name + "_playlist.json");
        Robolectric.buildIntentService(manager, load).create().handleIntent();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the last broadcast is checked, so it must be the not-loaded one.
        Intent notLoaded = sent.get(sent.size() - 1);
        assertEquals(X + name + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", notLoaded.getAction());
        assertEquals("ERROR_LOADING", notLoaded.getStringExtra(X + "PlaylistManager.extra.STATUS"));
    }

    @Test
    public void nextAndPreviousWhilePlayingAndNot() {
        open();
        String[] titles = titles();
        click(R.id.next);
        // next from the fresh screen activates row 0 first, and a second next moves to row 1.
        assertTrue(row(0).isActivated());
        click(R.id.next);
        assertTrue(row(1).isActivated());
        click(R.id.prev);
        assertTrue(row(0).isActivated());
        assertFalse(row(1).isActivated());
        row(0).performClick();
        pump();
        click(R.id.next);
        assertEquals(titles[1], nowPlaying());
        click(R.id.prev);
        assertEquals(titles[0], nowPlaying());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    @Test
    public void seekBarDragSeeks() {
        open();
        row(0).performClick();
        pump();
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would. 2000 ms must reach
        // the service and show as "0:02".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        pump();
        assertEquals(2000, service.getPosition());
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatModesSwitchAndStay() {
        open();
        // One click on the shuffle indicator must leave PLAYLIST_MODE at SHUFFLE.
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));
        menu(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        // Each shuffle draws a new play order; the rows keep the list's order and play what they show.
        String[] titles = titles();
        // The position wraps over the list. With three titles the rounds tap rows 0, 1, 2, 0, 1,
        // 2, 0, 1, each after a new shuffle.
        for (int round = 0; round < 8; round++) {
            menu(R.id.shuffle_mode_on);
            int position = round % titles.length;
            row(position).performClick();
            pump();
            assertEquals(titles[position], nowPlaying());
            assertEquals(titles[position], ((TextView) row(position).findViewById(R.id.row_title)).getText().toString());
        }
        // Clicks cycle REPEAT_MODE through ONE_TRACK, ALL_TRACKS and OFF, and the menu item can
        // then set ONE_TRACK directly.
        click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", pref("REPEAT_MODE"));
        click(R.id.indicator_repeat);
        assertEquals("ALL_TRACKS", pref("REPEAT_MODE"));
        click(R.id.indicator_repeat);
        assertEquals("OFF", pref("REPEAT_MODE"));
        menu(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", pref("REPEAT_MODE"));
    }

    /** Chooses track info for the row and waits for the tags, as dialog 3 does. */
    private Dialog showTrackInfo(int position) throws Exception {
        // The tag title equals the list title and the artist is "Artist " plus the position, with
        // no year, so the dialog fields can be predicted.
        tag(screen, position, titles()[position], "Artist " + position, null);
        contextMenu(position, 6);
        // Dialog 3 waits while the tags are read.
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof android.app.ProgressDialog);
        // Polls up to 500 × 10 ms, about five seconds, idling the looper each time so a result
        // posted to the main thread is delivered. If dialog 2 never appears, null is returned.
        for (int i = 0; i < 500 && shadowOf(activity).getDialogById(2) == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shadowOf(activity).getDialogById(2);
    }

    /**
     * Gives the row's asset file tags (Audio165380 shows track info only for a file that has
     * some, the others show the list title either way); an asset is known by its place in the
     * resource apk.
     */
    static void tag(Class<?> screen, int position, String title, String artist, String year) throws java.io.IOException {
        // Expects a "<name>_track_files" array whose entries name files under the screen's asset
        // folder.
        String name = screen.getSimpleName();
        Context app = RuntimeEnvironment.getApplication();
        String file = app.getResources().getStringArray(resource(name + "_track_files"))[position];
        // Maps each descriptor to "asset@" plus its start offset, so metadata added here matches
        // whatever descriptor the screen later opens for the same asset.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset@" + offset);
        try (android.content.res.AssetFileDescriptor fd = app.getAssets().openFd(name + "/playlist_637665_643741_" + name.substring(5) + "/" + file)) {
            DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            // A null value is still passed through, standing for a tag the file lacks.
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
        }
    }

    @Test
    public void trackInfoShowsTitleArtistAndDescription() throws Exception {
        open();
        Dialog dialog = showTrackInfo(0);
        assertTrue(dialog.isShowing());
        // The title and artist come from tag(), while the description comes from the screen's
        // "_track_descriptions" array at the same index.
        assertEquals(titles()[0], ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Artist 0", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        String description = app.getResources().getStringArray(resource(screen.getSimpleName() + "_track_descriptions"))[0];
        assertEquals(description, ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void setsRingtoneNotificationAndAlarmToACopyOfTheTrack() throws Exception {
        // External storage must read as mounted and write permission must be held, or the copy of
        // the track cannot be made.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        open();
        // Expected bytes are the screen's track1.wav asset.
        byte[] track = read(app.getAssets().open(screen.getSimpleName() + "/playlist_637665_643741_"
                + screen.getSimpleName().substring(5) + "/track1.wav"));
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        // Groups 1, 2 and 3 map to types[0..2]: ringtone, notification and alarm. Each time, the
        // default for that type must resolve to content byte-equal to the asset.
        for (int group = 1; group <= 3; group++) {
            contextMenu(0, group);
            Uri set = RingtoneManager.getActualDefaultRingtoneUri(app, types[group - 1]);
            assertTrue(Arrays.equals(track, read(app.getContentResolver().openInputStream(set))));
        }
    }

    @Test
    public void asksForTheWriteSettingsPermissionFirst() {
        // With the write-settings op set to errored, choosing group 1 must first show the request
        // dialog instead of setting anything.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        open();
        contextMenu(0, 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button must start the system screen for granting that permission.
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    private static byte[] read(java.io.InputStream in) throws java.io.IOException {
        // The try block closes the stream even when reading fails.
        try (java.io.InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    @Test
    public void sharesWhatIsListenedTo() {
        open();
        // Group 4 shares the row, sending the listening_to string filled with its title.
        contextMenu(0, 4);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(app.getString(R.string.listening_to, titles()[0]), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void optionsMenuSharesAndRefreshesAnExpandablePlaylist() {
        open();
        // Playing row 1 first makes it the track the share item refers to.
        row(1).performClick();
        pump();
        menu(R.id.share);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(app.getString(R.string.listening_to, titles()[1]), send.getStringExtra(Intent.EXTRA_TEXT));
        // A refresh item must be offered exactly when the screen's types and files form an
        // expandable playlist.
        boolean expandable = Playlist.isExpandable(app, resource(screen.getSimpleName() + "_track_types"),
                resource(screen.getSimpleName() + "_track_files"));
        // A fresh menu is built because the shadow's menu cannot be inspected for which items
        // exist.
        android.view.Menu options = new com.android.internal.view.menu.MenuBuilder(activity);
        activity.onCreateOptionsMenu(options);
        assertEquals(expandable, options.findItem(R.id.refresh) != null);
        if (expandable) {
            int expanded = expansions();
            menu(R.id.refresh);
            // One refresh must send exactly one more PLAYLIST_EXPANDED broadcast.
            assertEquals(expanded + 1, expansions());
        }
    }

    private int expansions() {
        int count = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Broadcasts are matched by suffix, so expansions from any screen's manager count.
            count += intent.getAction().endsWith("PlaylistManager.broadcast.PLAYLIST_EXPANDED") ? 1 : 0;
        }
        return count;
    }

    @Test
    public void stateSurvivesARecreate() throws Exception {
        open();
        showTrackInfo(1);
        // After recreate, the track-info dialog must come back showing row 1's title.
        controller.recreate();
        activity = controller.get();
        pump();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(titles()[1], ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void upGoesBackToTheStart() {
        open();
        // Up, sent as android.R.id.home, must start Activity000.
        menu(android.R.id.home);
        assertEquals(Activity000.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
