package com.bririra.werewolfmafia;

/**
 * A sound that can be started and stopped.
 */
public interface ProximateNoise {

    // start and stop this sound
    void startSound();
    void stopSound();

}
