package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * How the player gets a track; the settings' default play mode (DEFAULT_PLAY_MODE) holds a name,
 * and the player's PLAYER_TYPE extras hold the ordinal.
 */
public enum PlayerType {
    /** Plays a remote track from the web as it arrives, or its downloaded file when there is one. */
    STREAM
}
