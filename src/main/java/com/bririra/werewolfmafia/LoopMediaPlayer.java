/*
 * Wraps one MediaPlayer created from a raw resource, with looping on, and sets the same volume on
 * both channels. stop releases the player, so an instance can't be started again afterwards.
 */
package com.bririra.werewolfmafia;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Plays one raw sound over and over until it is stopped.
 */
public class LoopMediaPlayer {

    private MediaPlayer player;

    public LoopMediaPlayer(Context context, int rawId) {
        player = MediaPlayer.create(context, rawId);
        player.setLooping(true);
    }

    public void setVolume(float volume) {
        player.setVolume(volume, volume);
    }

    public void start() {
        player.start();
    }

    public void stop() {
        if (player.isPlaying()) {
            player.stop();
        }
        player.release();
    }
}
