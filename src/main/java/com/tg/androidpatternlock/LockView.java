/*
 * Nests a one-method interface that hands out the stored pattern's hash as a string; the class
 * holds nothing else.
 */
package com.tg.androidpatternlock;

/**
 * Holds the interface through which InputHandler gets the stored pattern.
 */
public class LockView {

    /**
     * Supplies the stored pattern's hash, as Encrypter.generateSHA256 makes it.
     */
    public interface PatternPasswordStorageFetcher {
        String fetchEncrypted();
    }
}
