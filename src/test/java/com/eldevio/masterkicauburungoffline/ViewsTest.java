/*
 * Runs under Robolectric and checks two custom views built from attribute sets: TintableImageView
 * must turn its tint attribute into an SRC_IN color filter that changes with the enabled state,
 * and SlidingPanel must read its duration attribute or keep 300 when none is given.
 */
package com.eldevio.masterkicauburungoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /**
     * A real Activity, set up through its lifecycle, supplies the theme and resources both views
     * read; JUnit makes a new test instance per method, so each test gets its own.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void tintableImageViewTintsWithItsAttributeAndFollowsState() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tintableImageTint, "@android:color/primary_text_light").build();
        TintableImageView view = new TintableImageView(activity, attrs);
        ColorStateList list = activity.getColorStateList(android.R.color.primary_text_light);

        // The expected color is looked up with the view's own drawable state, so the test fixes no
        // particular color for the enabled state.
        int enabled = list.getColorForState(view.getDrawableState(), 0);
        assertEquals(new PorterDuffColorFilter(enabled, PorterDuff.Mode.SRC_IN), view.getColorFilter());

        view.setEnabled(false);
        int disabled = list.getColorForState(view.getDrawableState(), 0);
        assertEquals(new PorterDuffColorFilter(disabled, PorterDuff.Mode.SRC_IN), view.getColorFilter());
        // Guards against the disabled check passing only because both states resolve to one color.
        assertNotEquals(enabled, disabled);
    }

    @Test
    public void slidingPanelReadsItsDurationOrKeeps300() throws Exception {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.slidingPanelDuration, "120").build();
        assertEquals(120, duration(new SlidingPanel(activity, attrs)));
        // An empty attribute set gives no duration.
        assertEquals(300, duration(new SlidingPanel(activity, Robolectric.buildAttributeSet().build())));
    }

    /**
     * Reads the private duration field by reflection; renaming that field makes both assertions
     * fail with NoSuchFieldException.
     */
    private static int duration(SlidingPanel panel) throws Exception {
        Field field = SlidingPanel.class.getDeclaredField("duration");
        field.setAccessible(true);
        return field.getInt(panel);
    }
}
