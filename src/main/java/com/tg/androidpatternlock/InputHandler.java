/*
 * Checks a drawn lock pattern against a stored SHA-256 hash. check fetches the stored hash from
 * the given fetcher once and caches it, then hashes the pattern with Encrypter and compares the
 * two strings. reset clears the cache so that the next check fetches again, which is needed after
 * the stored pattern changes.
 */
package com.tg.androidpatternlock;

import java.util.ArrayList;

/**
 * This class provide the facilities for checking whether a pattern matches.
 */
public class InputHandler {
    private String mPatternCache;

    public InputHandler() {
        mPatternCache = null;
    }

    /**
     * Check whether the given pattern matches the stored one
     */
    public boolean check(LockView.PatternPasswordStorageFetcher pf, ArrayList<Integer> pattern) {
        boolean isPasswordSame = false;

        // If pf is null and nothing is cached, the cache stays null and every check returns false.
        if (null == mPatternCache && pf != null) {
            mPatternCache = pf.fetchEncrypted();
        }

        String pStr;
        try {
            pStr = Encrypter.generateSHA256(Encrypter.convertIntegerArrayToString(pattern));
            if (pStr != null && pStr.equals(mPatternCache)) {
                isPasswordSame = true;
            }
        } catch (Encrypter.HashGenerationException e) {
            e.printStackTrace();
        }

        return isPasswordSame;
    }

    /**
     * clear the cached pattern
     */
    public void reset() {
        mPatternCache = null;
    }

}
