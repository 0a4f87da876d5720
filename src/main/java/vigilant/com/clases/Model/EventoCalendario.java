package vigilant.com.clases.Model;

/**
 * An event of the operator's calendar (absence, leave, hours...) as the server lists it. Built
 * empty and filled through setters.
 */
public class EventoCalendario extends ItemCalendario {

    private int tipo;
    private double reduccion;
    private int validado;
    private String nombreTipo;
    private String inicio, fin;
    private int manual;
    private int rechazado;
    private String comentario;

    public EventoCalendario() {
        super();
        // The server's color is optional; without it the event keeps this one.
        setColor("F39C12");
    }

    public void setTipo(int tipo) {
        this.tipo = tipo;
    }

    public void setReduccion(double reduccion) {
        this.reduccion = reduccion;
    }

    public int getValidado() {
        return validado;
    }

    public void setValidado(int validado) {
        this.validado = validado;
    }

    public String getNombreTipo() {
        return nombreTipo;
    }

    public void setNombreTipo(String nombreTipo) {
        this.nombreTipo = nombreTipo;
    }

    public void setInicio(String inicio) {
        this.inicio = inicio;
    }

    public void setFin(String fin) {
        this.fin = fin;
    }

    public int getManual() {
        return manual;
    }

    public void setManual(int manual) {
        this.manual = manual;
    }

    public int getRechazado() {
        return rechazado;
    }

    public void setRechazado(int rechazado) {
        this.rechazado = rechazado;
    }

    /**
     * Null when the server sent no comentario.
     */
    public String getComentario() {
        return comentario;
    }

    public void setComentario(String comentario) {
        this.comentario = comentario;
    }
}
