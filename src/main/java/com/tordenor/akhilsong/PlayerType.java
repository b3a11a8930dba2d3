package com.tordenor.akhilsong;

/**
 * How the screens' remote tracks are played.
 */
public enum PlayerType {
    /**
     * The only constant. AudioService carries the player type as an int extra.
     */
    STREAM
}
