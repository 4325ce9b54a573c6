/*
 * Hashes a lock pattern in two steps: the cell list is first flattened into a digit string, then
 * that string is hashed, and the caller stores or compares the hex result. A failed digest lookup
 * is wrapped in the checked HashGenerationException, so callers must handle it.
 */
package com.tg.androidpatternlock;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

/**
 * Turns a pattern into the hash that is stored and compared.
 */
public class Encrypter {

    /**
     * The cells of a pattern in order, as digits: [0, 4, 8] gives "048".
     */
    public static String convertIntegerArrayToString(ArrayList<Integer> pattern) {
        StringBuilder sb = new StringBuilder();
        // Cells are joined with no separator, so [1, 23] and [12, 3] both give "123"; the string
        // is unambiguous only while every cell is a single digit.
        for (Integer cell : pattern) {
            sb.append(cell);
        }
        return sb.toString();
    }

    /**
     * SHA-256 of the text's UTF-8 bytes, as 64 lowercase hex digits.
     */
    public static String generateSHA256(String text) throws HashGenerationException {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new HashGenerationException(e);
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : md.digest(text.getBytes(StandardCharsets.UTF_8))) {
            // & 0xff and %02x give exactly two hex digits per byte, so the 32 digest bytes become
            // 64 characters.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * The hash could not be made.
     */
    public static class HashGenerationException extends Exception {

        /**
         * A fixed serialVersionUID keeps serialized instances readable across builds that change
         * the class.
         */
        private static final long serialVersionUID = 1L;

        public HashGenerationException(Throwable cause) {
            super(cause);
        }
    }
}
