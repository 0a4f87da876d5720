package vigilant.com.clases.Model;

/**
 * A holiday of the operator's delegation. tipo is the code Calendario maps to its label: L local,
 * G global, N nacional, A autonómico.
 */
public class Festivo extends ItemCalendario {

    private String tipo;
    private String nombre;

    public Festivo() {
        super();
        // The server sends no colour for holidays, so they all get this one.
        setColor("C0392B");
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }
}
