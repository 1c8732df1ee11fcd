/*
 * Fills one reused buffer of the constructor's length with symbols drawn uniformly by SecureRandom
 * from the 62 letters and digits. Each call returns a new String copied from that buffer; a length
 * of 0 gives an empty string.
 */
package com.bririra.werewolfmafia;

import java.security.SecureRandom;

/**
 * Makes random strings of letters and digits of a fixed length.
 */
public class RandomString {

    private static final char[] SYMBOLS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();

    private final SecureRandom random = new SecureRandom();
    private final char[] buffer;

    public RandomString(int length) {
        buffer = new char[length];
    }

    public String nextString() {
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = SYMBOLS[random.nextInt(SYMBOLS.length)];
        }
        return new String(buffer);
    }
}
