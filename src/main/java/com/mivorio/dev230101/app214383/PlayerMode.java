package com.mivorio.dev230101.app214383;

/**
 * How the player gets a track: STREAM plays remote tracks from their URL.
 */
public enum PlayerMode {
    /**
     * The only mode, and the default when "player_mode" is unset.
     */
    STREAM
}
