/*
 * Reads a whole file from a filesystem path into memory and keeps it as Base64 text, tagged as a
 * photo or a signature. The encoding is done once, in the constructor.
 */
package vigilant.com.clases.Model;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.kobjects.base64.Base64;

public class Media {
	public enum TipoMedia { FOTO,FIRMA }

	private final TipoMedia tipo;
	private final String archivo;
	private static final String TAG = "Media";

	public Media(TipoMedia tipo,String path){
		this.tipo = tipo;
		archivo = Base64.encode(leerBytes(path));
	}

	/**
	 * Any IOException, including a missing file, yields an empty array, so archivo becomes the
	 * encoding of zero bytes instead of the constructor failing.
	 */
	private static byte[] leerBytes(String imagenPath) {
		try{
			FileInputStream fis = new FileInputStream(imagenPath); // get file object
			byte[] bytes = streamToBytes(fis); // get bytes from inputStream
			fis.close();
			return bytes;
		}
		catch(IOException e){
			e.printStackTrace();
			return new byte[] {};
		}
	}

	private static byte[] streamToBytes(InputStream in) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
		byte[] buffer = new byte[1024];
		int len;
		try {
			while ((len = in.read(buffer)) >= 0) {
				out.write(buffer, 0, len);
			}
		} catch (IOException e) {
			Log.e(TAG, "streamToBytes", e);
		}
		return out.toByteArray();
	}

	public String getArchivo(){ return archivo; }
}
