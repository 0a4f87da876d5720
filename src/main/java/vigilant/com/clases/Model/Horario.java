/*
 * Describes one shift for an operator on a date, with up to two entry/exit time pairs as HH:mm
 * strings, margins and notes, built on ItemCalendario, whose setFecha, getFecha and setColor it
 * uses. It maps to and from SQLite rows and ksoap2 SoapObject replies. fechaPertenece tests
 * whether a moment falls inside the shift widened by 15 minutes at each end.
 */
package vigilant.com.clases.Model;

import android.content.ContentValues;
import android.database.Cursor;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.ksoap2.serialization.SoapObject;

public class Horario extends ItemCalendario {

    public static final String TABLE_NAME ="Horarios";
    public static final String ID ="id";
    public static final String OPERARIO ="idOperario";
    public static final String FECHA ="fecha";
    public static final String NOMBRE ="nombreTurno";
    public static final String HE1 ="he1";
    public static final String HS1 ="hs1";
    public static final String HE2 ="he2";
    public static final String HS2 ="hs2";
    public static final String MARGEN_INI ="margenIni";
    public static final String MARGEN_TARDE ="margenTarde";
    public static final String OBSERVACIONES ="observaciones";

    private long id, idOperario;
    private String nombreTurno, he1, hs1, he2, hs2, observaciones;
    private int margenIni, margenTarde;

    public Horario() {
        super();
            // Only this no-arg constructor sets the color, so rows from newHorarioFromCursor get
            // it, while the full constructor used by newHorarioFromSoapObject sets none here.
            setColor("5C8A99");
    }

    public Horario(long id, long idOperario, String fecha, String nombreTurno, String he1, String hs1, String he2, String hs2, int margenIni, int margenTarde, String observaciones) {
        this.id = id;
        this.idOperario = idOperario;
        setFecha(fecha);
        this.nombreTurno = nombreTurno;
        this.he1 = he1;
        this.hs1 = hs1;
        this.he2 = he2;
        this.hs2 = hs2;
        this.margenIni = margenIni;
        this.margenTarde = margenTarde;
        this.observaciones = observaciones;
    }

    public long getId() {
        return id;
    }

    /**
     * Overloads exist for int and long; newHorarioFromCursor passes cursor.getInt, which selects
     * this int one.
     */
    public void setId(int id) {
        this.id = id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getIdOperario() {
        return idOperario;
    }

    public void setIdOperario(long idOperario) {
        this.idOperario = idOperario;
    }

    public String getNombreTurno() {
        return nombreTurno;
    }

    public void setNombreTurno(String nombreTurno) {
        this.nombreTurno = nombreTurno;
    }

    public String getHe1() {
        return he1;
    }

    public void setHe1(String he1) {
        this.he1 = he1;
    }

    public String getHs1() {
        return hs1;
    }

    public void setHs1(String hs1) {
        this.hs1 = hs1;
    }

    public String getHe2() {
        return he2;
    }

    public void setHe2(String he2) {
        this.he2 = he2;
    }

    public String getHs2() {
        return hs2;
    }

    public void setHs2(String hs2) {
        this.hs2 = hs2;
    }

    public int getMargenIni() {
        return margenIni;
    }

    public void setMargenIni(int margenIni) {
        this.margenIni = margenIni;
    }

    public int getMargenTarde() {
        return margenTarde;
    }

    public void setMargenTarde(int margenTarde) {
        this.margenTarde = margenTarde;
    }

    public String getObservaciones() {
        return observaciones;
    }

    public void setObservaciones(String observaciones) {
        this.observaciones = observaciones;
    }

    public ContentValues getValues(Boolean replace){
        ContentValues cv = new ContentValues();
        if (replace) cv.put("__sql_insert_or_replace__",true);
        cv.put(OPERARIO, idOperario);
        // Unlike Cliente and Geozona, every column is written, id and null strings included, so an
        // id of 0 is stored as 0.
        cv.put(ID, id);
        cv.put(NOMBRE, nombreTurno);
        cv.put(FECHA, getFecha());
        cv.put(HE1, he1);
        cv.put(HS1, hs1);
        cv.put(HE2, he2);
        cv.put(HS2, hs2);
        cv.put(MARGEN_INI, margenIni);
        cv.put(MARGEN_TARDE, margenTarde);
        cv.put(OBSERVACIONES, observaciones);
        return cv;
    }

    /**
     * Starts from the no-arg constructor and fills the fields by column name, so the cursor needs
     * every column constant above. Both ids are read with getInt and widened to long.
     */
    public static Horario newHorarioFromCursor(Cursor cursor){
        Horario horario = new Horario();
        horario.setId(cursor.getInt(cursor.getColumnIndex(Horario.ID)));
        horario.setIdOperario(cursor.getInt(cursor.getColumnIndex(Horario.OPERARIO)));
        horario.setFecha(cursor.getString(cursor.getColumnIndex(Horario.FECHA)));
        horario.setNombreTurno(cursor.getString(cursor.getColumnIndex(Horario.NOMBRE)));
        horario.setHe1(cursor.getString(cursor.getColumnIndex(Horario.HE1)));
        horario.setHe2(cursor.getString(cursor.getColumnIndex(Horario.HE2)));
        horario.setHs1(cursor.getString(cursor.getColumnIndex(Horario.HS1)));
        horario.setHs2(cursor.getString(cursor.getColumnIndex(Horario.HS2)));
        horario.setMargenIni(cursor.getInt(cursor.getColumnIndex(Horario.MARGEN_INI)));
        horario.setMargenTarde(cursor.getInt(cursor.getColumnIndex(Horario.MARGEN_TARDE)));
        horario.setObservaciones(cursor.getString(cursor.getColumnIndex(Horario.OBSERVACIONES)));
        return horario;
    }

    public static Horario newHorarioFromSoapObject(SoapObject soapObject){
        // For the operator, the reply uses the property operarioId while the table uses
        // idOperario; the other fields share their names. Numbers go through Long.parseLong and
        // Integer.parseInt, which throw on non-numeric text.
        return new Horario(Long.parseLong(soapObject.getProperty(ID).toString()),Long.parseLong(soapObject.getProperty("operarioId").toString()),
                soapObject.getProperty("fecha").toString(),soapObject.getProperty("nombreTurno").toString(),
                soapObject.getProperty("he1").toString(),soapObject.getProperty("hs1").toString(),
                soapObject.getProperty("he2").toString(),soapObject.getProperty("hs2").toString(),
                Integer.parseInt(soapObject.getProperty("margenIni").toString()),Integer.parseInt(soapObject.getProperty("margenTarde").toString()),
                soapObject.getProperty("observaciones").toString());
    }

    public boolean fechaPertenece(Date fecha){
        //Vigilar margenes
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // getFecha must be yyyy-MM-dd and he1, hs1 and hs2 must be HH:mm, because seconds are
        // appended and the whole string is parsed as yyyy-MM-dd HH:mm:ss.
        String sf1 = getFecha() + " " + he1 + ":00";
        String sf2 = getFecha() + " " + hs1 + ":00";
        // A non-empty hs2 marks a second pair, and the shift then ends at hs2. For example, he1
        // 08:00, hs1 13:00 and hs2 19:00 give a window from 07:45 to 19:15.
        if (!hs2.equals("")) sf2 = getFecha() + " " + hs2 + ":00";

        boolean res = false;

        // Any parse failure is swallowed and the result stays false. An exit before the entry
        // belongs to the next day, so he1 "22:00" with hs1 "06:00" ends at 06:15 the day after.
        try {
            Date f1 = sdf.parse(sf1);
            Date f2 = sdf.parse(sf2);

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(f1);
            calendar.add(Calendar.MINUTE, -15);
            Date time1 = calendar.getTime();

            // The same Calendar is reset with setTime for the end bound, so the -15 applied to the
            // start does not carry over.
            calendar.setTime(f2);
            if (f2.before(f1)) calendar.add(Calendar.DATE, 1);
            calendar.add(Calendar.MINUTE, 15);
            Date time2 = calendar.getTime();

            // Both bounds are strict, so a moment exactly at 07:45 in that example falls outside
            // the window.
            if (fecha.after(time1) && fecha.before(time2)) {
                res = true;
            }
        } catch (Exception e) {

        }
        return res;
    }

}
