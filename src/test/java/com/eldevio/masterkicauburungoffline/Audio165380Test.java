/*
 * Opens Audio165380 with AudioService bound to one in-process instance, gives only row 0's asset a
 * title and year, and picks track info from a row's context menu. The untagged row leaves neither
 * dialog 2 nor dialog 3 open. The tagged row's dialog 2 shows the title and year joined.
 */
package com.eldevio.masterkicauburungoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Audio165380's own track info: the year joins the title, and a file without tags shows nothing. */
@RunWith(RobolectricTestRunner.class)
public class Audio165380Test {

    private Audio165380 activity;

    /**
     * Builds the row's context menu and selects every item in group 6, not just the first. It then
     * blocks up to ten seconds on the activity's trackInfoTask and idles the main looper, so the
     * task's result reaches the dialogs before the caller checks them.
     */
    private void trackInfo(int position) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == 6) {
                activity.onContextItemSelected(item);
            }
        }
        activity.trackInfoTask.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void trackInfoJoinsTheYearToTheTitleAndClosesTheSpinnerOnAFileWithoutTags() throws Exception {
        // Artist stays null, so row 0 carries only a title and a year.
        ScreenTest.tag(Audio165380.class, 0, "Kicau", null, "1999");
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // Binding to AudioService hands back this service's binder, so the activity talks to the
        // same instance the test created.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class), service.onBind(null));
        activity = Robolectric.buildActivity(Audio165380.class).setup().get();
        // Row 1 was never tagged.
        trackInfo(1);
        assertNull(shadowOf(activity).getDialogById(2));
        assertNull(shadowOf(activity).getDialogById(3));
        trackInfo(0);
        TextView title = shadowOf(activity).getDialogById(2).findViewById(R.id.title_text);
        assertEquals("Kicau (1999)", title.getText().toString());
    }
}
