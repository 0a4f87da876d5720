/*
 * Replacement written for this project: a small stand-in for the kobjects class of this name.
 * It hands on to java.util.Base64. Not the original library.
 */
package org.kobjects.base64;

/**
 * Base64 text of a byte array, standard alphabet with padding and no line breaks.
 */
public final class Base64 {

    private Base64() {
    }

    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }
}
