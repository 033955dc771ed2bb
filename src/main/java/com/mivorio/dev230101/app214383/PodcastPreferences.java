package com.mivorio.dev230101.app214383;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences {

    /**
     * The "player_mode" preference by its enum name, STREAM when unset.
     */
    public static PlayerMode getPlayerMode(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_mode", PlayerMode.STREAM.name());
        // valueOf throws when the stored name matches no PlayerMode.
        return PlayerMode.valueOf(name);
    }
}
