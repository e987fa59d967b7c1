/*
 * Starts Audio165376 with AudioService bound and no phone radio. It then opens the context menu of
 * the first list row and checks which menu groups it holds. Only the groups' ids are checked, not
 * their titles or order.
 */
package com.eldevio.masterkicauburungoffline;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What Audio165376 alone does. */
@RunWith(RobolectricTestRunner.class)
public class Audio165376Test {

    /** Without a phone radio a row's menu offers no ringtone, but still the other sounds, share and info. */
    @Test
    public void offersNoRingtoneWithoutAPhoneRadio() {
        Application app = RuntimeEnvironment.getApplication();
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // Robolectric hands this binder to any bindService call for AudioService, so the screen
        // connects to a real service created above.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        // PHONE_TYPE_NONE is the no-radio case the screen is expected to react to.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // setup() takes the activity through create, start and resume, so the list is filled
        // before the rows are read.
        Activity activity = Robolectric.buildActivity(Audio165376.class).setup().get();
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ((ViewGroup) recycler.getChildAt(0)).getChildAt(0).createContextMenu(menu);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        // Group 1 is the one expected to vanish. The containsAll check shows the menu is still
        // built, not simply empty.
        assertFalse(groups.contains(1));
        assertTrue(groups.containsAll(Arrays.asList(2, 3, 4, 6)));
    }
}
