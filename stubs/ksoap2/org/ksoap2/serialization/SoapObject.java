/*
 * Replacement written for this project: a small stand-in for the ksoap2 class of this name, with
 * only the members the app calls. Not the original library.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;

/**
 * A request operation or an answer element with children: an ordered list of named properties.
 * Names may repeat; lookups by name give the first match.
 */
public class SoapObject {
    final String namespace;
    final String name;
    final ArrayList<PropertyInfo> properties = new ArrayList<>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public void addProperty(String name, Object value) {
        PropertyInfo info = new PropertyInfo();
        info.setName(name);
        info.setValue(value);
        properties.add(info);
    }

    public void addProperty(PropertyInfo propertyInfo) {
        properties.add(propertyInfo);
    }

    /**
     * The value of the first property with this name, or null when there is none (or it was
     * xsi:nil).
     */
    public Object getProperty(String name) {
        for (PropertyInfo info : properties) {
            if (name.equals(info.name)) {
                return info.value;
            }
        }
        return null;
    }

    public Object getProperty(int index) {
        return properties.get(index).value;
    }

    /**
     * The property's toString(). A missing (or nil) property throws, so a required field that is
     * not there fails the caller's conversion.
     */
    public String getPropertyAsString(String name) {
        Object value = getProperty(name);
        if (value == null) {
            throw new RuntimeException("illegal property: " + name);
        }
        return value.toString();
    }

    public String getPropertyAsString(int index) {
        Object value = getProperty(index);
        if (value == null) {
            throw new RuntimeException("illegal property: " + index);
        }
        return value.toString();
    }

    public int getPropertyCount() {
        return properties.size();
    }

    /**
     * The text of the property when it is plain text, otherwise "" (absent, nil or an element
     * with children or no content at all).
     */
    public String getPrimitivePropertySafelyAsString(String name) {
        Object value = getProperty(name);
        return (value instanceof SoapPrimitive) ? value.toString() : "";
    }

    /**
     * "anyType{}" for an empty element, "anyType{a=1; b=2; }" otherwise.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("anyType{");
        for (PropertyInfo info : properties) {
            sb.append(info.name).append('=').append(info.value).append("; ");
        }
        return sb.append('}').toString();
    }
}
