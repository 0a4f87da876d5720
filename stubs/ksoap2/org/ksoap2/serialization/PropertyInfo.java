/*
 * Replacement written for this project: a small stand-in for the ksoap2 class of this name.
 * Not the original library.
 */
package org.ksoap2.serialization;

/**
 * A named value of a SoapObject. The type is kept but not used when writing: the value itself
 * decides how it is written.
 */
public class PropertyInfo {
    public static final Class<?> STRING_CLASS = String.class;

    String name;
    Object value;
    Object type;

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public void setType(Object type) {
        this.type = type;
    }
}
