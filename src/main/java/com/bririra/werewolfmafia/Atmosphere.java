/*
 * Plays the atmosphere sound on a loop at a fifth of full volume through LoopMediaPlayer.
 * startSound makes a new player on each call, and stopSound releases the current one and clears
 * the field.
 */
package com.bririra.werewolfmafia;

import android.content.Context;

/**
 * A quiet night atmosphere, looping until it is stopped.
 */
public class Atmosphere implements ProximateNoise {

    private static final float atmosphereVolume = 0.2f;

    private final Context context;
    private LoopMediaPlayer player;

    public Atmosphere(Context current) {
        context = current;
    }

    @Override
    public void startSound() {
        player = new LoopMediaPlayer(context, R.raw.atmosphere);
        player.setVolume(atmosphereVolume);
        player.start();
    }

    @Override
    public void stopSound() {
        // Covers a stop before any start. Clearing the field makes a second stop do nothing, so a
        // released player is never touched again.
        if (player != null) {
            player.stop();
            player = null;
        }
    }
}
