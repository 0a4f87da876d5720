package vigilant.com.auxlib;

import vigilant.com.clases.Model.Lectura;
import vigilant.com.clases.Model.Usuario;

/**
 * Clase para definir las Querys que se van a utilizar a lo largo de la aplicación
 */
final class SQLQuery {

    /**
     * Duplica las comillas simples para poder meter el valor dentro de un literal SQL.
     */
    private static String escapar(String valor) {
        return valor == null ? null : valor.replace("'", "''");
    }

    /**
     * Crea un query para borrar todo de la tabla que se pasa como parametro
     *
     * @param tabla tabla de la que se borran todos los datos
     * @return la query para borrar todos los datos de esa tabla
     */
    static String DELETE_FROM(String tabla) {
        return "DELETE FROM " + tabla;
    }

    static String SELECT_ALL_FROM_ORDER_BY(String tabla, String campoOrderBy) {
        return "SELECT * FROM " + tabla + " ORDER BY " + campoOrderBy + " COLLATE NOCASE ASC";
    }

    static String SELECT_CON_PERMISO_FROM_ORDER_BY(String tabla, String campoOrderBy) {
        return "SELECT * FROM " + tabla + " where permiso = 1 ORDER BY " + campoOrderBy + " COLLATE NOCASE ASC";
    }

    static String SELECT_ULTIMA_LECTURA(String idUser) {
        return "SELECT * FROM lecturas WHERE usuario = '" + escapar(idUser) + "' order by id desc limit 1";}

    static String SELECT_ULTIMA_LECTURA_OPERARIO(int id) {
        return "SELECT * FROM lecturas WHERE idOperario = '" + id + "' order by id desc limit 1";}

    static String SELECT_ULTIMA_LECTURA_FECHA(long id, String fecha) {
        return "SELECT * FROM lecturas WHERE idOperario  = " + id + " and fechaLocal >= datetime('" + escapar(fecha) + "' , '-10 minute') order by id desc limit 1";}

    static String SELECT_LECTURA_WHEREID(long id) {
        return "SELECT * FROM lecturas WHERE id = " + id;}

    static String SELECT_TIPOEVENTO_CATEGORIA(int cat) {
        return "SELECT * FROM TiposEvento WHERE categoria = " + cat;}

    static String SELECT_SERVIDOR_IP(String servidor) {
        return "SELECT ip, dominio FROM Servidores WHERE ip = '" + escapar(servidor) + "'";}

    static String UPDATE_LECTURA_WHEREID(long id, String fechagmt, String fecha) {
        return "update lecturas set fechaGMT = '" + escapar(fechagmt) + "', fechaLocal = '" + escapar(fecha) + "', estado = 0 where id = " + id;
    }

    static String UPDATE_ESTADOLECTURAS(int estado, long id, long idCom) {
        if (estado == Lectura.Estado.CORRECTA) return "UPDATE lecturas SET estado = " + estado + ", idServidor = " + idCom + " WHERE id = " + id;
        else return "UPDATE lecturas SET estado = " + estado + " WHERE id = " + id;
    }

    static String SELECT_INFOLECTURAS(int idOperario) {
        return "SELECT l.id, c.nombre, t.id, t.nombre, l.fechaLocal, l.estado, l.tipo FROM Lecturas as l LEFT JOIN Clientes as c ON c.id = l.idCliente LEFT JOIN TiposABC as t ON (t.id = l.status) WHERE  l.idOperario = " + idOperario + " AND l.fechaLocal >= datetime('now', '-1 day')ORDER BY fechaLocal DESC";
    }

    static String SELECT_LECTURAS_NOENVIADAS = "SELECT * FROM lecturas WHERE estado = 0 order by fechaLocal asc";

    static String SELECT_CLIENTE_ACTIVO_FECHA(int id, String fecha, int minutos) {
        return "SELECT idCliente,tipo FROM lecturas WHERE idOperario = " + id + " and fechalocal >= datetime('" + escapar(fecha) + "', '-" + minutos + " minute') order by fechalocal desc limit 1";
    }

    static String SELECT_CLIENTE(int id) {
        return "SELECT * FROM clientes WHERE id = " + id;
    }

    static String COUNT_LECTURAS_NOENVIADAS = "SELECT count(*) as total FROM lecturas WHERE estado = 0 order by fechaLocal asc";

    static String SELECT_HORARIO(int idOperario,String fecha) {
        return "SELECT * FROM horarios WHERE idOperario = " + idOperario+" and fecha = '"+escapar(fecha)+"'";
    }

    /**
     * Función para crear un Usuario.
     * @param u usuario que vamos a guardar.
     * @return query para insertar un usuario en la base de datos.
     */
    static String GUARDAR_USUARIO(Usuario u) {
        return "INSERT INTO Usuarios VALUES ('" + escapar(String.valueOf(u.getUsuario())) + "', '" + escapar(String.valueOf(u.getPassword())) + "')";
    }

    /**
     * Función para comprobar que un usuario existe en la base de datos.
     * @param u usuario que vamos a comprobar.
     * @return query para mirar si existe o no un usuario en la base de datos.
     */
    public static String COMPROBAR_USUARIO(Usuario u){
        return "SELECT * FROM Usuarios WHERE usuario = '" + escapar(String.valueOf(u.getUsuario())) + "' AND password = '" + escapar(String.valueOf(u.getPassword())) + "'";
    }
}
