/*
 * Replacement written for this project: a small stand-in for the ksoap2 class of this name.
 * Not the original library.
 */
package org.ksoap2.serialization;

/**
 * An answer element that holds only text. toString() is that text.
 */
public class SoapPrimitive {
    private final String value;

    SoapPrimitive(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
