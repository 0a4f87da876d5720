/*
 * Carries one clocking reading as id, client name, status label, time, state and type.
 * newLecturaFromCursor builds it from a query row, and getHoraLocalSplit trims the stored time to
 * its clock part.
 */
package vigilant.com.clases.Model;

import android.content.Context;
import android.database.Cursor;

import vigilant.com.auxlib.Sesion;
import vigilant.com.horariopersonal.R;

public class InfoLectura {

    private long id;
    private String cliente, status, hora, tipo;
    private int estado;

    public InfoLectura() {
    }

    public InfoLectura(long id, String cliente, String status, String hora, int estado, String tipo) {
        this.id = id;
        this.cliente = cliente;
        this.status = status;
        this.hora = hora;
        this.estado = estado;
        this.tipo = tipo;
    }

    public void setCliente(String cliente) {
        this.cliente = cliente;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setHora(String hora) {
        this.hora = hora;
    }

    public void setEstado(int estado) {
        this.estado = estado;
    }

    public long getId() {
        return id;
    }

    public String getCliente() {
        return cliente;
    }

    public String getStatus() {
        return status;
    }

    public String getHora() {
        return hora;
    }

    public int getEstado() {
        return estado;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public static InfoLectura newLecturaFromCursor(Cursor cursor, Context context){
        Sesion sesion = Sesion.GetInstance(context);
        InfoLectura lectura = new InfoLectura();
        // Columns are read by position, so the query must return id, client, status number, status
        // text, time, state and type in that order.
        lectura.setId(cursor.getInt(0));
        lectura.setCliente(cursor.getString(1));

        // A non-zero status number is joined with its text, so 3 and X give 3 - X. With 0, the
        // status is set only when the session serial equals vd80 and otherwise stays null.
        if (cursor.getInt(2)!=0)
            lectura.setStatus(cursor.getInt(2)+" - "+cursor.getString(3));
        else {
            if (sesion.getNserie().equals("vd80")) {
                lectura.setStatus(context.getString(R.string.entrada_salida));
            }
        }

        lectura.setHora(cursor.getString(4));
        lectura.setEstado(cursor.getInt(5));
        lectura.setTipo(cursor.getString(6));
        return lectura;
    }

    public String getHoraLocalSplit(){
        // Returns the second space-separated token, such as the HH:mm:ss part of a date-time. A
        // non-null hora with no space throws ArrayIndexOutOfBoundsException, and null gives an
        // empty string.
        if (hora != null) return hora.split(" ")[1];
        else return "";
    }
}
