package vigilant.com.comunicaciones;

import android.net.Uri;

/**
 * A file picked or photographed to go with a chat message or a calendar event: where to read it
 * and the name it is sent under. Kept only in memory (Uri is not Serializable).
 */
public class ArchivoAdjunto {

    private final Uri uri;
    private final String nombre;

    public ArchivoAdjunto(Uri uri, String nombre) {
        this.uri = uri;
        this.nombre = nombre;
    }

    public Uri getUri() {
        return uri;
    }

    public String getNombre() {
        return nombre;
    }
}
