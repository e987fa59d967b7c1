package com.eldevio.masterkicauburungoffline;

import android.content.Context;
import android.preference.PreferenceManager;

/** The player settings kept in the app's default preferences. */
public class PodcastPreferences {

    /** The chosen player type; STREAM, the screens' own default, while none is chosen. */
    public static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException when the stored name is not a PlayerType
        // constant, so renaming a type breaks saved choices.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
