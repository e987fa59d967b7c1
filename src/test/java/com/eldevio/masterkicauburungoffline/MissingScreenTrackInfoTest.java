/*
 * Checks, for each of four screen activities, that the track-info dialog gets filled: in one test
 * from an asset's embedded tags, in the other from a live stream's status page. Each run first
 * maps the AudioService component to a real binder through the shadow application, so the screen's
 * bindService connects, and then sets the activity up fully. Both tests read the dialog through
 * dialogText, which polls because the dialog appears only some time after it is requested.
 */
package com.eldevio.masterkicauburungoffline;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.util.DataSource;

/** The screens written for the first commit's detached callbacks fill their track info through them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class MissingScreenTrackInfoTest {

    /**
     * The {0} name labels each run with its screen class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{
                {Audio165361.class},
                {Audio165373.class},
                {Audio165385.class},
                {Audio165386.class},
        });
    }

    private final Class<? extends Activity> screen;
    private final Application app = RuntimeEnvironment.getApplication();
    private Activity activity;

    public MissingScreenTrackInfoTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // Lets the screen's bindService, run from setup, receive this binder as its connection.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        // setup() takes the activity through create, start and resume, so its binding and track
        // list exist before a test runs.
        activity = Robolectric.buildActivity(screen).setup().get();
    }

    @After
    public void tearDown() {
        // Clears the descriptor transform set by the asset test, so it does not carry over into
        // the next screen's run.
        DataSource.reset();
    }

    /** Waits, as dialog 3 does, until dialog 2 shows, and reads its text view. */
    private String dialogText(int id) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds, idling the main looper each round so
        // posted results can show dialog 2; if the dialog never shows, findViewById is called on
        // null and throws.
        for (int i = 0; i < 500 && shadowOf(activity).getDialogById(2) == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Dialog dialog = shadowOf(activity).getDialogById(2);
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void anAssetTracksTagsFillTheDialog() throws Exception {
        // substring(5) drops the leading Audio, leaving the number that ends the asset folder
        // name.
        String name = screen.getSimpleName();
        // The screen opens the asset anew: its tags are found by the asset's place in the apk.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset at " + offset);
        DataSource source;
        try (AssetFileDescriptor fd = app.getAssets().openFd(name + "/playlist_637665_643741_" + name.substring(5) + "/track1.wav")) {
            source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        }
        addMetadata(source, METADATA_KEY_ARTIST, "Murai");
        addMetadata(source, METADATA_KEY_ALBUM, "Masteran");
        addMetadata(source, METADATA_KEY_YEAR, "2020");
        // The row's context menu, track info.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ((ViewGroup) ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(0).createContextMenu(menu);
        // Selects every item in group 6, the track-info entry, through the activity's context-item
        // handler.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == 6) {
                activity.onContextItemSelected(item);
            }
        }
        // Only the first dialogText call really waits; by the later calls dialog 2 is already
        // showing.
        assertEquals(Arrays.asList("Murai", "Masteran", "2020"),
                Arrays.asList(dialogText(R.id.artist_text), dialogText(R.id.album_text), dialogText(R.id.year_text)));
    }

    @Test
    public void aLiveTracksStatusPageFillsTheDialog() throws Exception {
        // Port 0 lets the system pick a free port, and /7.html serves a comma list whose sixth
        // field, 128, is the bitrate and whose remaining text is the title.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = "<html><body>12,1,30,100,9,128,Murai - Kicau</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // pendingTrack is set by reflection to a STREAM item whose uri is the server root, for
            // dialog 3 to work on.
            screen.getDeclaredField("pendingTrack").set(activity, new AudioItem("http://127.0.0.1:"
                    + server.getAddress().getPort() + "/", "Radio", "Live", PlayerType.STREAM));
            activity.showDialog(3);
            assertTrue(dialogText(R.id.title_text).endsWith("Murai - Kicau"));
            // The status line must end with the metadata_bitrate string formatted with 128.
            assertTrue(dialogText(R.id.shoutcast_text).endsWith(app.getString(R.string.metadata_bitrate, 128)));
        } finally {
            // Stopped in finally, so the server shuts down even when an assertion fails.
            server.stop(0);
        }
    }
}
