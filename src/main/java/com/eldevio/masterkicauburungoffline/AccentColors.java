package com.eldevio.masterkicauburungoffline;

import android.content.Context;

/**
 * The app's named accents, from {@code R.array.accent_names}.
 */
final class AccentColors {

    private AccentColors() {
    }

    static int getDefaultIndex(Context context) {
        return 0;
    }

    static String getName(Context context, int index) {
        String[] names = context.getResources().getStringArray(R.array.accent_names);
        return names[index >= 0 && index < names.length ? index : getDefaultIndex(context)];
    }
}
