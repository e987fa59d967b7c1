/*
 * Stand-in for the Android support library's AppCompatResources, which no registry here serves:
 * only the member this app calls, handing on to the framework.
 */
package android.support.v7.content.res;

import android.content.Context;
import android.content.res.ColorStateList;

public final class AppCompatResources {

    private AppCompatResources() {
    }

    public static ColorStateList getColorStateList(Context context, int resId) {
        // Framework only, needing API 23; the support library also loads below it.
        return context.getColorStateList(resId);
    }
}
