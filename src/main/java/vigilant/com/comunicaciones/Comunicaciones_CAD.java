/*
 * Reads and writes the per-user local communications database: conversations, their participants,
 * the users behind those participants, and the messages. Every method opens the writable database
 * through the helper built in the constructor, and the helper's file name includes the session
 * UID. Saves go through insertOrReplace, which picks REPLACE or INSERT for each row from a marker
 * key. Reads run raw SQL and build objects through the model classes' cursor factories, then
 * attach participants to each conversation. Each method reassigns the shared db field, and the
 * save, read and update methods log errors instead of throwing them.
 */
package vigilant.com.comunicaciones;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

import vigilant.com.auxlib.Sesion;

/**
 * Clase encargada de gestionar las comunicaciones.
 */
public class Comunicaciones_CAD {

    /**
     * Marker key a caller may put in ContentValues. When its boolean value is true,
     * insertOrReplace uses REPLACE instead of INSERT, and the key is stripped before the values
     * reach SQLite.
     */
    public static final String SQL_INSERT_OR_REPLACE = "__sql_insert_or_replace__";
    private static String TAG = "CAD";
    private final SQLiteOpenHelper dbhelper;
    private SQLiteDatabase db;
    /**
     * Session singleton. Its UID names the database file and filters queries down to the current
     * app user.
     */
    private Sesion sesion;

    public SQLiteOpenHelper getDbhelper() {
        return this.dbhelper;
    }

    /**
     * The helper is built once and stored in a final field, so this instance keeps pointing at the
     * database file of the UID that was active at construction. The queries, however, read
     * getUID() again each time they run.
     */
    public Comunicaciones_CAD(Context contextApp) {
        this.sesion = Sesion.GetInstance(contextApp);
        dbhelper = new Comunicaciones_SQLiteHelper(contextApp, this.sesion.getUID());
    }

    /**
     * When db is null, a writable database is opened here and closed before returning, while a db
     * supplied by the caller is left open for the caller to manage. The result is the row id
     * returned by SQLiteDatabase.insert or replace, which is -1 when the row could not be written.
     */
    public long insertOrReplace(ContentValues values, String table, SQLiteDatabase db) throws SQLException {
        long res;
        boolean create_db = false;
        boolean use_replace = false;
        if (db == null) {
            create_db = true;
            db = this.dbhelper.getWritableDatabase();
        }
        if (values.containsKey(SQL_INSERT_OR_REPLACE)) {
            // Without the marker, or with a false value, plain INSERT is used, so a row whose
            // primary key already exists is not overwritten.
            use_replace = values.getAsBoolean(SQL_INSERT_OR_REPLACE);
            //remove the unused key, so another insert doesn't do something wrong
            values = new ContentValues(values);
            values.remove(SQL_INSERT_OR_REPLACE);
        }
        if (use_replace)
            res = db.replace(table, null, values);
        else
            res = db.insert(table, null, values);
        if (create_db) {
            db.close();
        }
        return res;
    }


    /**
     * For each conversation it writes the conversation row first, then each participant row and
     * that participant's user row. Rows are written one at a time through the shared db, so rows
     * written before a failure stay stored. The method returns false only when an SQLException
     * reaches the catch.
     */
    public boolean guardarComunicaciones(ArrayList<Comunicacion> listaComunicaciones) {
        Log.i(TAG, "Guardando " + listaComunicaciones.size() + " comunicaciones en la bdd local");
        this.db = this.dbhelper.getWritableDatabase();
        boolean res = true;
        try {
            for (Comunicacion comunicacion : listaComunicaciones) {
                this.insertOrReplace(comunicacion.getValues(true), Comunicacion.TABLE_NAME, this.db);
                for (Comunicacion_Participante comunicacion_participante : comunicacion.getParticipantes()) {
                    Comunicacion_Usuario usuario = comunicacion_participante.getUsuario();
                    ContentValues contentValuesParticipante = comunicacion_participante.getValues(true);
                    // The link to the parent conversation is set here from the enclosing
                    // Comunicacion, overriding any comunicacion_id that getValues supplied.
                    contentValuesParticipante.put("comunicacion_id", comunicacion.getId());
                    this.insertOrReplace(contentValuesParticipante, Comunicacion_Participante.TABLE_NAME, this.db);
                    this.insertOrReplace(usuario.getValues(true), Comunicacion_Usuario.TABLE_NAME, this.db);
                }
            }
        } catch (SQLException e) {
            Log.e(TAG, "Error al guardar las comunicaciones: " + e);
            res = false;
        }
        return res;
    }

    /**
     * Stores a batch of messages under one conversation, stamping comunicacion_id onto each
     * message. Failures are only logged, so the caller gets no signal, and messages written before
     * the failure remain stored.
     */
    public void guardarMensajesComunicaciones(ArrayList<Comunicacion_Mensaje> listaMensajes, int id_comunicacion) {
        Log.i(TAG, "Guardando " + listaMensajes.size() + " mensajes de la comunicacion " + id_comunicacion);
        this.db = this.dbhelper.getWritableDatabase();
        try {
            for (Comunicacion_Mensaje comunicacion_mensaje : listaMensajes) {
                ContentValues mensajecontentValues = comunicacion_mensaje.getValues(true);
                mensajecontentValues.put("comunicacion_id", id_comunicacion);
                this.insertOrReplace(mensajecontentValues, Comunicacion_Mensaje.TABLE_NAME, this.db);
            }
        } catch (SQLException e) {
            Log.e(TAG, "Error al guardar las comunicaciones: " + e);
        }
    }

    /**
     * Single-message form of guardarMensajesComunicaciones, with the same stamping of
     * comunicacion_id and the same log-only error handling.
     */
    public void guardarMensajeComunicacion(Comunicacion_Mensaje comunicacion_mensaje, int id_comunicacion) {
        Log.i(TAG, "Guardando mensaje de la comunicacion " + id_comunicacion);
        this.db = this.dbhelper.getWritableDatabase();
        try {
            ContentValues mensajecontentValues = comunicacion_mensaje.getValues(true);
            mensajecontentValues.put("comunicacion_id", id_comunicacion);
            this.insertOrReplace(mensajecontentValues, Comunicacion_Mensaje.TABLE_NAME, this.db);
        } catch (SQLException e) {
            Log.e(TAG, "Error al guardar las comunicaciones: " + e);
        }
    }

    /**
     * The subquery picks conversations in which the current user takes part with tipo_usuario
     * equal to TIPO_USUARIO_APP and usuario_id equal to the UID. Results are ordered newest
     * ultModificacion first. fh_baja is not a column of comunicaciones_participantes, so SQL
     * resolves it to the outer c.fh_baja. As a result, conversations that bajaComunicacion has
     * marked are left out.
     */
    public ArrayList<Comunicacion> getComunicaciones() {
        ArrayList<Comunicacion> listaComunicaciones = new ArrayList<>();
        this.db = this.dbhelper.getWritableDatabase();
        Cursor cursorComunicaciones = db.rawQuery("select c.* from comunicaciones c where c.id" +
                " in (select DISTINCT comunicacion_id from comunicaciones_participantes where" +
                " fh_baja is null and tipo_usuario = '" + Comunicacion.TIPO_USUARIO_APP +
                "' and usuario_id = " + this.sesion.getUID() + ")" +
                " order by ultModificacion desc", null);
        try {
            if (cursorComunicaciones.moveToFirst()) {
                do {
                    Comunicacion newComunicacion = Comunicacion.newComunicacionFromCursor(cursorComunicaciones);
                    // One participant query runs per conversation. The left join matches on both
                    // id and tipo, so a participant without a user row is still returned, with a
                    // null nombre.
                    Cursor cursorParticipantes = db.rawQuery("select p.*, u.nombre from comunicaciones_participantes p left join  comunicaciones_usuarios u on p.usuario_id = u.id and p.tipo_usuario = u.tipo where p.comunicacion_id = " + newComunicacion.getId(), null);
                    ArrayList<Comunicacion_Participante> listaParticipantes = new ArrayList<>();
                    if (cursorParticipantes.moveToFirst()) {
                        do {
                            listaParticipantes.add(Comunicacion_Participante.newParticipanteFromCursor(cursorParticipantes));
                        } while (cursorParticipantes.moveToNext());
                    } else {
                        Log.d(TAG, "getComunicaciones -> No hay");
                    }
                    cursorParticipantes.close();
                    newComunicacion.setParticipantes(listaParticipantes);
                    listaComunicaciones.add(newComunicacion);
                } while (cursorComunicaciones.moveToNext());
            } else {
                Log.d(TAG, "getComunicaciones -> No hay");
            }
        } catch (SQLException e) {
            Log.e(TAG, "getComunicaciones" + e);
        } finally {
            cursorComunicaciones.close();
        }
        return listaComunicaciones;
    }

    /**
     * Applies the same user and fh_baja filter as getComunicaciones and also requires
     * mensajesNuevos > 0. Participants are not queried here, so setParticipantes is never called
     * on these objects.
     */
    public ArrayList<Comunicacion> getComunicacionesSinLeer() {
        ArrayList<Comunicacion> listaComunicaciones = new ArrayList<>();
        this.db = this.dbhelper.getWritableDatabase();
        Cursor cursorComunicaciones = db.rawQuery("select c.* from comunicaciones c where c.id" +
                " in (select DISTINCT comunicacion_id from comunicaciones_participantes where" +
                " fh_baja is null and tipo_usuario = '" + Comunicacion.TIPO_USUARIO_APP +
                "' and usuario_id = " + this.sesion.getUID() + ")" +
                " and c.mensajesNuevos > 0" +
                " order by ultModificacion desc", null);
        try {
            if (cursorComunicaciones.moveToFirst()) {
                do {
                    listaComunicaciones.add(Comunicacion.newComunicacionFromCursor(cursorComunicaciones));
                } while (cursorComunicaciones.moveToNext());
            } else {
                Log.d(TAG, "getComunicacionesSinLeer -> No hay");
            }
        } catch (SQLException e) {
            Log.e(TAG, "getComunicacionesSinLeer" + e);
        } finally {
            cursorComunicaciones.close();
        }
        return listaComunicaciones;
    }

    /**
     * Loads one conversation by id together with its participants, with no user or fh_baja filter.
     * It returns null when no row matches. Because id is the primary key, the loop runs at most
     * once.
     */
    public Comunicacion getComunicacion(int id) {
        Comunicacion comunicacion = null;
        this.db = this.dbhelper.getWritableDatabase();
        Cursor cursorComunicacion = db.rawQuery("select c.* from comunicaciones c where c.id = " + id, null);
        try {
            if (cursorComunicacion.moveToFirst()) {
                do {
                    comunicacion = Comunicacion.newComunicacionFromCursor(cursorComunicacion);
                    Cursor cursorParticipantes = db.rawQuery("select p.*, u.nombre from comunicaciones_participantes p left join  comunicaciones_usuarios u on p.usuario_id = u.id and p.tipo_usuario = u.tipo where p.comunicacion_id = " + comunicacion.getId(), null);
                    ArrayList<Comunicacion_Participante> listaParticipantes = new ArrayList<>();
                    if (cursorParticipantes.moveToFirst()) {
                        do {
                            listaParticipantes.add(Comunicacion_Participante.newParticipanteFromCursor(cursorParticipantes));
                        } while (cursorParticipantes.moveToNext());
                    } else {
                        Log.d(TAG, "getComunicacion -> No hay");
                    }
                    cursorParticipantes.close();
                    comunicacion.setParticipantes(listaParticipantes);
                } while (cursorComunicacion.moveToNext());
            } else {
                Log.d(TAG, "getComunicacion -> No hay");
            }
        } catch (SQLException e) {
            Log.e(TAG, "getComunicacion " + e);
        } finally {
            cursorComunicacion.close();
        }
        return comunicacion;
    }

    /**
     * Returns messages with their author names, ordered by the fecha text. This gives
     * chronological order only while dates are stored in a sortable format such as yyyy-MM-dd
     * HH:mm:ss.
     */
    public ArrayList<Comunicacion_Mensaje> getMensajesComunicacion(int id_comunicacion) {
        ArrayList<Comunicacion_Mensaje> listaMensajes = new ArrayList<>();
        this.db = this.dbhelper.getWritableDatabase();
        Cursor cursorMensajes = db.rawQuery("select m.*," +
                "u.nombre" +
                " from comunicaciones_mensajes" +
                " m  left join comunicaciones_usuarios u on" +
                " u.id = m.usuario_id" +
                " and m.tipo_usuario = u.tipo" +
                "  where m.comunicacion_id = " + id_comunicacion +
                " order by fecha asc", null);
        try {
            if (cursorMensajes.moveToFirst()) {
                do {
                    listaMensajes.add(Comunicacion_Mensaje.newMensajeFromCursor(cursorMensajes));
                } while (cursorMensajes.moveToNext());
            } else {
                Log.d(TAG, "getComunicaciones -> No hay");
            }
        } catch (SQLException e) {
            Log.e(TAG, "getComunicaciones" + e);
        } finally {
            cursorMensajes.close();
        }
        return listaMensajes;

    }

    /**
     * max() always yields one row, even for a conversation with no messages, and that row holds
     * NULL. getString then returns null, and the fallback literal below is used. Because fecha is
     * TEXT, the maximum is found by string comparison.
     */
    public String getUltFechaComunicacionUser(int id_comunicacion) {
        String ultFecha = "";
        this.db = this.dbhelper.getWritableDatabase();
        Cursor cursorFecha = db.rawQuery("select max(fecha) from comunicaciones_mensajes" +
                " where comunicacion_id = " + id_comunicacion, null);
        try {
            if (cursorFecha.moveToFirst()) {
                do {
                    ultFecha = cursorFecha.getString(0);
                } while (cursorFecha.moveToNext());
            } else {
                Log.d(TAG, "getUltFechaComunicacionUser -> no existe");
            }
        } catch (SQLException e) {
            Log.e(TAG, "getUltFechaComunicacionUser -> " + e);
        } finally {
            cursorFecha.close();
        }

        return (ultFecha == null) ? "2000-01-01 00:00:00" : ultFecha;
    }

    /**
     * Clears the unread counter that getComunicacionesSinLeer filters on.
     */
    public void actualizarContadorComunicacion(int idComunicacion) {
        this.db = this.dbhelper.getWritableDatabase();
        try {
            String query = "update comunicaciones set mensajesNuevos = 0 where id = " + idComunicacion;
            db.execSQL(query);
        } catch (Exception e) {
            Log.e(TAG, "actualizarUltFechaComunicacion -> " + e);
        }
    }

    /**
     * The date is bound as a parameter. Once fh_baja is set, getComunicaciones and
     * getComunicacionesSinLeer no longer return this conversation, but getComunicacion still does.
     */
    public void bajaComunicacion(int idComunicacion, String fechaBaja) {
        this.db = this.dbhelper.getWritableDatabase();
        try {
            String query = "update comunicaciones set fh_baja = ? where id = " + idComunicacion;
            db.execSQL(query, new Object[]{fechaBaja});
        } catch (Exception e) {
            Log.e(TAG, "actualizarUltFechaComunicacion -> " + e);
        }
    }

    /**
     * Updates only the participant row whose tipo_usuario is the literal 'O' and whose usuario_id
     * is the session UID. If no row matches, nothing changes and no error is raised.
     */
    public void confirmaComunicacion(int idComunicacion, String fechaConf) {
        this.db = this.dbhelper.getWritableDatabase();
        try {
            String query = "update comunicaciones_participantes set fhConf = ?" +
                    " where comunicacion_id = " + idComunicacion +
                    " and tipo_usuario = 'O' and usuario_id = " + this.sesion.getUID();
            db.execSQL(query, new Object[]{fechaConf});
        } catch (Exception e) {
            Log.e(TAG, "actualizarUltFechaComunicacion -> " + e);
        }
    }
}
