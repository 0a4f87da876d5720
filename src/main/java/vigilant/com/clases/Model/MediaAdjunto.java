package vigilant.com.clases.Model;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.kobjects.base64.Base64;

public class MediaAdjunto {
	private final String nombre;
	private final String archivo;
	private static final String TAG = "Media";
	/**
	 * Shared by all instances. Each constructor overwrites it, and the static helpers use
	 * whichever context was set last.
	 */
	private static Context ctx;

	public MediaAdjunto(String nombre,String path, Context context){
		this.nombre = nombre;
		// This must come before leerBytes, because every helper reads ctx.
		ctx = context;
		archivo = Base64.encode(leerBytes(path));
	}

	/**
	 * imagenPath is parsed as a Uri, not a file path. Virtual documents have no direct byte
	 * stream, so they are opened through a typed stream instead.
	 */
	private static byte[] leerBytes(String imagenPath) {
		try{
			InputStream fis;
			if(isVirtualFile(Uri.parse(imagenPath)))
				fis = getInputStreamForVirtualFile(Uri.parse(imagenPath));
			else {
				fis = ctx.getContentResolver().openInputStream(Uri.parse(imagenPath));
			}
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
			// A half-read file is not sent as if it were whole.
			throw new RuntimeException(e);
		}
		return out.toByteArray();
	}

	public String getArchivo(){ return archivo; }

	/**
	 * Only document URIs can be virtual. The flag comes from COLUMN_FLAGS of the first row, and an
	 * empty result leaves flags at 0.
	 */
	private static boolean isVirtualFile(Uri uri) {
		boolean result = false;
		try{
			if (!DocumentsContract.isDocumentUri(ctx, uri)) {
				return false;
			}

			Cursor cursor = ctx.getContentResolver().query(
					uri, new String[] { DocumentsContract.Document.COLUMN_FLAGS }, null, null, null);
			int flags = 0;
			if (cursor.moveToFirst()) {
				flags = cursor.getInt(0);
			}
			cursor.close();

			if((flags & DocumentsContract.Document.FLAG_VIRTUAL_DOCUMENT) != 0)
				result = true;
		}
		catch(Exception e){
			// Ante cualquier error se trata como archivo no virtual
		}
		return result;
	}

	private static InputStream getInputStreamForVirtualFile(Uri uri) throws IOException {

		ContentResolver resolver = ctx.getContentResolver();

		// Uses the first MIME type the provider can stream. If there is none,
		// FileNotFoundException is thrown, and leerBytes turns it into an empty byte array.
		String[] openableMimeTypes = resolver.getStreamTypes(uri, "*/*");
		if (openableMimeTypes == null ||
				openableMimeTypes.length < 1) {
			throw new FileNotFoundException();
		}

		return resolver
				.openTypedAssetFileDescriptor(uri, openableMimeTypes[0], null)
				.createInputStream();
	}
}
