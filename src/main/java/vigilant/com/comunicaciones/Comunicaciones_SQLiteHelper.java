/*
 * Defines the schema of the per-user communications database, creating four tables from sqlTables
 * in onCreate. The database file is named "VIG_COMUNICACIONES_" followed by the uid, so each uid
 * gets its own file. On a version upgrade, all four tables are dropped and recreated, which
 * discards every stored conversation, participant, message and user.
 */
package vigilant.com.comunicaciones;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import vigilant.com.auxlib.utils.LogUtils;

class Comunicaciones_SQLiteHelper extends SQLiteOpenHelper {
    /**
     * Raising this value makes existing installs run onUpgrade, which wipes local data.
     */
    public static int VERSION = 2;
    /**
     * Participants are keyed by conversation, user id and user type. Messages are keyed by (id,
     * comunicacion_id), so message ids only need to be unique within one conversation.
     * comunicaciones_usuarios is keyed by id alone, so only one tipo can be stored per id.
     */
    private String[] sqlTables = new String[]{
            "CREATE TABLE comunicaciones (" +
                    "id INTEGER PRIMARY KEY," +
                    "uid TEXT," +
                    "tipo INTEGER," +
                    "titulo TEXT," +
                    "urgente INTEGER," +
                    "reqConfirm INTEGER," +
                    "isConfirm INTEGER," +
                    "cerrado TEXT," +
                    "mensajesNuevos INTEGER," +
                    "ultModificacion TEXT," +
                    "fh_baja TEXT DEFAULT NULL)",
            "CREATE TABLE comunicaciones_participantes (" +
                    "comunicacion_id INTEGER," +
                    "usuario_id INTEGER," +
                    "tipo_usuario TEXT," +
                    "rol INTEGER," +
                    "fhInc TEXT," +
                    "fhConf TEXT," +
                    "PRIMARY KEY (comunicacion_id, usuario_id, tipo_usuario)" +
                    ")",
            "CREATE TABLE comunicaciones_mensajes (" +
                    "id INTEGER," +
                    "comunicacion_id INTEGER," +
                    "usuario_id INTEGER," +
                    "tipo_usuario TEXT," +
                    "texto TEXT," +
                    "adjunto TEXT," +
                    "fecha TEXT," +
                    "estado INTEGER," +
                    "PRIMARY KEY (id, comunicacion_id)" +
                    ")",
            "CREATE TABLE comunicaciones_usuarios (" +
                    "id INTEGER PRIMARY KEY," +
                    "tipo TEXT," +
                    "nombre TEXT" +
                    ")"
    };

    public Comunicaciones_SQLiteHelper(Context context, int uid) {
        super(context, "VIG_COMUNICACIONES_" + uid, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String query : sqlTables) {
            LogUtils.d("ContentValues", query);
            db.execSQL(query);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No foreign keys are declared, so the drop order does not matter.
        db.execSQL("DROP TABLE IF EXISTS comunicaciones");
        db.execSQL("DROP TABLE IF EXISTS comunicaciones_participantes");
        db.execSQL("DROP TABLE IF EXISTS comunicaciones_mensajes");
        db.execSQL("DROP TABLE IF EXISTS comunicaciones_usuarios");
        onCreate(db);
    }
}
