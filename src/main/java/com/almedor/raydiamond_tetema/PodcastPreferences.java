/*
 * Player settings; the player type is always STREAM, whatever the context holds.
 */
package com.almedor.raydiamond_tetema;

import android.content.Context;

/**
 * The player settings.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
