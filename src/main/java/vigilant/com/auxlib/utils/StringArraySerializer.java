/*
 * Lets a plain list of strings be serialized by ksoap2 as a SOAP array. Each vector element is one
 * property, and every element is written with the same element name ("string" by default, or the
 * name given to the constructor) and with string type.
 */
package vigilant.com.auxlib.utils;

import java.util.Hashtable;
import java.util.Vector;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

public class StringArraySerializer extends Vector<String> implements KvmSerializable {

    String namespace = "http://schemas.microsoft.com/2003/10/Serialization/Arrays";

    private String nombre;

    public StringArraySerializer() {
        this.nombre = "string";
    }

    public StringArraySerializer(String nombre) {
        this.nombre = nombre;
    }

    @Override
    public Object getProperty(int arg0) {
        return this.get(arg0);
    }

    @Override
    public int getPropertyCount() {
        return this.size();
    }

    @Override
    public void setProperty(int index, Object value) {
        // Appends the value's toString() at the end of the vector; the index argument is not
        // consulted.
        this.add(value.toString());
    }

    @Override
    public void getPropertyInfo(int index, @SuppressWarnings("rawtypes") Hashtable arg1, PropertyInfo info) {

        info.setName(this.nombre);
        info.setType(PropertyInfo.STRING_CLASS);

    }
}
