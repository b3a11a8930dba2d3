package com.tordenor.akhilsong;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's podcast settings.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * @return The player type of the preference PLAYER_TYPE, STREAM when unset.
     */
    public static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException when the stored name matches no PlayerType, so
        // renaming a constant breaks saved settings.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
