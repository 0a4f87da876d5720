/*
 * Replacement written for this project: a small stand-in for the ksoap2 interface of this name.
 * Not the original library.
 */
package org.ksoap2.serialization;

import java.util.Hashtable;

/**
 * A value written as an element whose children are its items: item i is written under the name
 * getPropertyInfo(i, ...) puts in the PropertyInfo, with getProperty(i) as its content.
 */
public interface KvmSerializable {

    Object getProperty(int index);

    int getPropertyCount();

    void setProperty(int index, Object value);

    @SuppressWarnings("rawtypes")
    void getPropertyInfo(int index, Hashtable properties, PropertyInfo info);
}
