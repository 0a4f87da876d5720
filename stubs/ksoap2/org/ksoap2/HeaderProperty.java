/*
 * Replacement written for this project: a small stand-in for the ksoap2 class of this name.
 * Not the original library.
 */
package org.ksoap2;

/**
 * One extra HTTP request header that the transport sends with the call.
 */
public class HeaderProperty {
    private final String key;
    private final String value;

    public HeaderProperty(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
