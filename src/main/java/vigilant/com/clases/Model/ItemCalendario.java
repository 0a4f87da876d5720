package vigilant.com.clases.Model;

import android.graphics.Color;

import java.io.Serializable;

/**
 * Base of everything the calendar paints on a day (Horario, EventoCalendario, Festivo): its date
 * and its colour. Serializable because a Horario travels as an Intent extra.
 */
public abstract class ItemCalendario implements Serializable {

    /**
     * "yyyy-MM-dd", as the server sends it. Calendario groups the items by this text.
     */
    private String fecha;
    /**
     * Bare hex digits without "#", e.g. "5C8A99"; Calendario prefixes "#FF" to parse it.
     */
    private String color;

    public String getFecha() {
        return fecha;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    /**
     * Text colour readable on the item's colour: black on a light background, white on a dark
     * one, by its luminance (0.299 R + 0.587 G + 0.114 B, light from 128 up). A null or
     * malformed colour makes parseColor throw, as it does for the background in Calendario.
     */
    public int getColorTexto() {
        int fondo = Color.parseColor("#FF" + color);
        double luminancia = 0.299 * Color.red(fondo) + 0.587 * Color.green(fondo) + 0.114 * Color.blue(fondo);
        return luminancia >= 128 ? Color.BLACK : Color.WHITE;
    }
}
