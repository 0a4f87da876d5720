/*
 * Defines the local SQLite database DBPERSONAL and hands out one shared helper for it. getInstance
 * creates the helper lazily with the application context, passing CAD.VERSION as the schema
 * version, and later calls return the same object. On first open, onCreate runs the CREATE
 * statements in array order. When the stored version is older, onUpgrade drops every table and
 * rebuilds the schema, so an upgrade discards all locally stored rows, including those in
 * Lecturas.
 */
package vigilant.com.auxlib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class VIGSQLiteHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "DBPERSONAL";
    /**
     * One CREATE statement per table, executed in order by onCreate. In Lecturas the lect_unica
     * constraint rejects a second row with the same idOperario and fechaLocal. Rows inserted
     * without lector_id or nombreLector get 0 and 'App Personal'.
     */
    private String[] sqlTables=new String[]{
            "CREATE TABLE Clientes(id INTEGER PRIMARY KEY, nombre TEXT NOT NULL, permiso INTEGER)",
            "CREATE TABLE TiposABC(id INTEGER PRIMARY KEY, nombre TEXT NOT NULL, espresencia INTEGER,maximo DOUBLE NULL DEFAULT NULL,veces_dia INTEGER NULL DEFAULT NULL)",
            "CREATE TABLE Lecturas(id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "idOperario INTEGER NOT NULL, idCliente INTEGER NOT NULL, fechaLocal DATETIME," +
                " fechaGMT DATETIME, latitud DOUBLE , longitud DOUBLE NOT NULL," +
                " usuario TEXT NOT NULL, status TEXT NOT NULL, estado INTEGER, isGPS INTEGER, " +
                "lector_id INTEGER NOT NULL DEFAULT 0, nombreLector TEXT NOT NULL DEFAULT 'App Personal', " +
                    "observaciones TEXT, tipo TEXT,idServidor INTEGER NULL DEFAULT NULL," +
                "foto TEXT NULL DEFAULT NULL," +
                        "CONSTRAINT lect_unica UNIQUE (idOperario,fechaLocal)) ",
            "CREATE TABLE Usuarios(usuario TEXT PRIMARY KEY, password TEXT NOT NULL)",
            "CREATE TABLE Servidores(ip TEXT PRIMARY KEY, dominio TEXT NOT NULL)",
            "CREATE TABLE Horarios(id INTEGER PRIMARY KEY AUTOINCREMENT, idOperario INTEGER NOT NULL, fecha DATE NOT NULL, nombreTurno TEXT NOT NULL," +
                    "he1 TIME NOT NULL,hs1 TIME NOT NULL,he2 TIME NULL DEFAULT NULL,hs2 TIME NULL DEFAULT NULL," +
                    "margenIni INTEGER NOT NULL DEFAULT 0,margenTarde INTEGER NOT NULL DEFAULT 0, observaciones)",
            "CREATE TABLE Geozonas(id INTEGER PRIMARY KEY, nombre TEXT NOT NULL,norte DOUBLE NOT NULL,sur DOUBLE NOT NULL," +
                    "este DOUBLE NOT NULL,oeste DOUBLE NOT NULL,clienteId INT NULL DEFAULT NULL)",
            "CREATE TABLE TiposEvento(id INTEGER PRIMARY KEY, nombre TEXT NOT NULL,comentario TEXT NULL," +
                    "color TEXT NULL,vacaciones INT NOT NULL,categoria INT NOT NULL,acumulador TEXT NULL)"


    };

    private static VIGSQLiteHelper vInstance;
    /**
     * Synchronized so that two threads making the first call at once cannot build two helpers. The
     * application context is stored instead of ctxt, so the static field never keeps a short-lived
     * context alive.
     */
    public static synchronized VIGSQLiteHelper getInstance(Context ctxt) {
        if(vInstance==null)
            vInstance=new VIGSQLiteHelper(ctxt.getApplicationContext(), null);
        return vInstance;
    }
    VIGSQLiteHelper(Context context, SQLiteDatabase.CursorFactory factory) {
        super(context, DATABASE_NAME, factory, CAD.VERSION);
    }
    @Override public void onCreate(SQLiteDatabase db) {
        for( String queryCreate : sqlTables )db.execSQL(queryCreate);
    }

    /**
     * Ignores oldVersion and newVersion, so every upgrade wipes and recreates the schema.
     * operarios_cliente is dropped too, even though onCreate does not create it again.
     */
    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
        db.execSQL("DROP TABLE IF EXISTS Clientes");
        db.execSQL("DROP TABLE IF EXISTS TiposABC");
        db.execSQL("DROP TABLE IF EXISTS Lecturas");
        db.execSQL("DROP TABLE IF EXISTS operarios_cliente");
        db.execSQL("DROP TABLE IF EXISTS Usuarios");
        db.execSQL("DROP TABLE IF EXISTS Horarios");
        db.execSQL("DROP TABLE IF EXISTS Servidores");
        db.execSQL("DROP TABLE IF EXISTS Geozonas");
        db.execSQL("DROP TABLE IF EXISTS TiposEvento");

        onCreate(db);
    }
}
