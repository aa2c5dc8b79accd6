/*
 * The ways the audio service can play; streaming is the only one.
 */
package com.almedor.raydiamond_tetema;

/**
 * How the audio service plays a track.
 */
public enum PlayerType {
    STREAM
}
