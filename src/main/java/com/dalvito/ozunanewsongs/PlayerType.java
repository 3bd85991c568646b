/*
 * A single-value enum: STREAM is the only player kind a screen can choose.
 */
package com.dalvito.ozunanewsongs;

/**
 * The kind of player a screen uses with AudioService.
 */
public enum PlayerType {
    STREAM
}
