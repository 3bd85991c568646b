package com.dalvito.ozunanewsongs;

/**
 * How the audio screens play their tracks.
 */
public enum PlayerType {
    STREAM
}
