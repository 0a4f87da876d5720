/*
 * Keeps the app's login and configuration values in the default SharedPreferences and hands them
 * out through one shared instance. GetInstance builds that instance on its first call, bound to
 * the preferences of the context given then. Each getter reads a key named in the nested ID class
 * and falls back to a fixed default when the key is absent; each setter opens a fresh editor,
 * writes one key and saves it. A few entries are scoped to the current user by appending getUID()
 * to the key, and the hours totals are stored as strings and parsed back into doubles. Some flags
 * also depend on the serial code returned by getNserie.
 */
package vigilant.com.auxlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Sesion {

    private final String TAG = "Sesion";

    /**
     * All reads go straight to these preferences, so a value written by any setter is seen by the
     * next getter at once, even with apply(), which saves to disk in the background.
     */
    private final SharedPreferences sp;
    /**
     * Holds only the editor of the latest setter call; each setter replaces it before writing, so
     * no pending edit carries over between calls.
     */
    private SharedPreferences.Editor spEditor;
    private static Sesion mSesion;

    /**
     * Uses the default preferences file for the given context's package.
     */
    private Sesion(Context context) {
        sp = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The first call creates the instance; later calls return it and ignore their context
     * argument.
     */
    public static Sesion GetInstance(Context context) {
        if (mSesion==null) { mSesion = new Sesion(context); }
        return mSesion;
    }

    /**
     * Preference key names. USER ("user") and OPERARIO ("usuario") are separate keys, so getUser
     * and getNombreOperario never share a value.
     */
    private static class ID {
        final static String SERVIDOR = "servidor";
        final static String IMEI = "imei";
        final static String IMEI2 = "imei2";
        final static String ANDROIDID = "androidID";
        final static String CLIENTE = "cliente";
        final static String USER = "user";
        final static String PASS = "pass";
        final static String UID = "uid";
        final static String DELEGACION = "delegacion";
        final static String MANTENER = "mantenercliente";
        final static String CORPORATIVA = "corporativa";
        final static String RECORDAR = "recordar";
        final static String OPERARIO = "usuario";
        final static String STATUS = "status";
        final static String HACER_FOTO = "hacer_foto";
        final static String REQ_GPS = "req_gps";
        final static String CONEXION = "comprobarConexion";
        final static String NOVEDADES = "pedirNovedades";
        final static String MODO_LIBRE = "cbModoLibre";
        final static String NSERIE = "nserie";
        final static String MAX_PRES = "max_pres";
        final static String PERF_LABO = "perf_labo";
        final static String LOCATION = "lastLocation";
        final static String ULT_FECHA_COM = "ultFechaCom";
        final static String TOKEN_COM = "tokenCom";
        final static String MODO_SEGURO = "modoSeguro";
        final static String MODULO_COMUNICACIONES = "modulo_comunicaciones";
        final static String OPCIONES_HORARIO = "opciones_horario";
        final static String PRIVACIDAD = "privacidad";
        final static String ESPERADO_HOY = "esperadoHoy";
        final static String HORAS_HOY = "horasHoy";
        final static String HORAS_SEMANA = "horasSemana";
    }

    public boolean getMantenerCliente() {
        return sp.getBoolean(ID.MANTENER,true);
    }
    public void setMantenerCliente(boolean value) {
        spEditor = sp.edit();
        spEditor.putBoolean(ID.MANTENER,value);
        spEditor.apply();
    }

    public boolean esCorporativa() {
        return sp.getBoolean(ID.CORPORATIVA,false);
    }
    public void setCorporativa(boolean value) {
        spEditor = sp.edit();
        spEditor.putBoolean(ID.CORPORATIVA,value);
        spEditor.apply();
    }

    public boolean recordarPassword() {
        return sp.getBoolean(ID.RECORDAR,false);
    }
    public void setRecordarPassword(boolean value) {
        spEditor = sp.edit();
        spEditor.putBoolean(ID.RECORDAR,value);
        spEditor.apply();
    }

    public boolean getHacerFoto() {
        return sp.getBoolean(ID.HACER_FOTO,false);
    }
    public void setHacerFoto(boolean value) {
        spEditor = sp.edit();
        spEditor.putBoolean(ID.HACER_FOTO,value);
        spEditor.apply();
    }

    /**
     * A serial of exactly "vd80" forces false whatever the stored flag says; this match is
     * case-sensitive, unlike esAmazon and esAlertaYControl. An unset serial is an empty string, so
     * it falls back to the stored flag, default true.
     */
    public boolean getPedirNovedades() {
        if(getNserie().equals("vd80"))
            return false;
        else
            return sp.getBoolean(ID.NOVEDADES, true);
    }
    public void setPedirNovedades(boolean value) {
        spEditor = sp.edit();
        spEditor.putBoolean(ID.NOVEDADES, value);
        spEditor.apply();
    }

    /**
     * Mirror of getPedirNovedades: serial "vd80" forces true, otherwise the stored flag, default
     * false.
     */
    public boolean esModoLibre() {
        if(getNserie().equals("vd80"))
            return true;
        else
            return sp.getBoolean(ID.MODO_LIBRE,false);
    }
    public void setModoLibre(boolean value) {
        spEditor = sp.edit();
        spEditor.putBoolean(ID.MODO_LIBRE, value);
        spEditor.apply();
    }

    public boolean getComprobarConexion() {
        return sp.getBoolean(ID.CONEXION, true);
    }
    public void setComprobarConexion(boolean value) {
        spEditor = sp.edit();
        spEditor.putBoolean(ID.CONEXION, value);
        spEditor.apply();
    }

    public boolean requiereGPS() {
        return sp.getBoolean(ID.REQ_GPS,true);
    }
    public void setRequiereGPS(boolean value) {
        spEditor = sp.edit();
        spEditor.putBoolean(ID.REQ_GPS,value);
        spEditor.apply();
    }

    /**
     * String getters return "" rather than null for an absent key.
     */
    public String getServidor() {
        return sp.getString(ID.SERVIDOR,"");
    }
    public void setServidor(String value) {
        spEditor = sp.edit();
        spEditor.putString(ID.SERVIDOR,value);
        spEditor.apply();
    }

    public String getNserie() {
        return sp.getString(ID.NSERIE,"");
    }
    public void setNserie(String value) {
        spEditor = sp.edit();
        spEditor.putString(ID.NSERIE,value);
        spEditor.apply();
    }

    public String getCliente() {
        return sp.getString(ID.CLIENTE,"");
    }
    public void setCliente(String value) {
        spEditor = sp.edit();
        spEditor.putString(ID.CLIENTE,value);
        spEditor.apply();
    }

    public String getNombreOperario() {
        return sp.getString(ID.OPERARIO,"");
    }
    public void setNombreOperario(String value) {
        spEditor = sp.edit();
        spEditor.putString(ID.OPERARIO,value);
        spEditor.apply();
    }

    /**
     * -1 marks an unset UID; the per-user keys below embed this value, so before setUID they all
     * carry the "-1" suffix.
     */
    public int getUID() {
        return sp.getInt(ID.UID,-1);
    }
    public void setUID(int value) {
        spEditor = sp.edit();
        spEditor.putInt(ID.UID,value);
        spEditor.apply();
    }

    /**
     * Also -1 when never set.
     */
    public int getDelegacion() { return sp.getInt(ID.DELEGACION,-1); }
    public void setDelegacion(int value) {
        spEditor = sp.edit();
        spEditor.putInt(ID.DELEGACION,value);
        spEditor.apply();
    }

    /**
     * 480*2 = 960 when nothing has been stored.
     */
    public int getMaxPres() {
        return sp.getInt(ID.MAX_PRES,480*2);
    }
    public void setMaxPres(int value) {
        spEditor = sp.edit();
        spEditor.putInt(ID.MAX_PRES,value);
        spEditor.apply();
    }

    public String getUser() {
        return sp.getString(ID.USER,"");
    }
    public void setUser(String value) {
        spEditor = sp.edit();
        spEditor.putString(ID.USER,value);
        spEditor.apply();
    }

    public String getPassword() {
        return sp.getString(ID.PASS,"");
    }
    public void setPassword(String value) {
        spEditor = sp.edit();
        spEditor.putString(ID.PASS,value);
        spEditor.apply();
    }

    public boolean getPedirStatus() {
        return sp.getBoolean(ID.STATUS,true);
    }
    public void setPedirStatus(boolean value) {
        spEditor = sp.edit();
        spEditor.putBoolean(ID.STATUS,value);
        spEditor.apply();
    }

    public String getImei() {
        return sp.getString(ID.IMEI,"");
    }
    public void setImei(String value) {
        spEditor = sp.edit();
        spEditor.putString(ID.IMEI,value);
        spEditor.apply();
    }

    public String getImei2() {
        return sp.getString(ID.IMEI2,"");
    }
    public void setImei2(String value) {
        spEditor = sp.edit();
        spEditor.putString(ID.IMEI2,value);
        spEditor.apply();
    }

    public String getAndroidID() {
        return sp.getString(ID.ANDROIDID, "");
    }
    public void setAndroidID(String value) {
        spEditor = sp.edit();
        spEditor.putString(ID.ANDROIDID, value);
        spEditor.apply();
    }

    public boolean comprobarGeozona() {
        if(esAmazon())
            return true;
        else
            return true;
    }

    /**
     * Case-insensitive, so "VDUA" and "vdua" both match.
     */
    public boolean esAmazon() {
        return getNserie().equalsIgnoreCase("vdua");
    }

    public boolean esAlertaYControl() {
        return getNserie().equalsIgnoreCase("vb49");
    }

    /**
     * Key is "v_" + UID + "_" + fecha, e.g. UID 42 and fecha "X" give "v_42_X", so each user keeps
     * one vehicle type per fecha string; "" when none was set.
     */
    public String getTipoVehiculo(String fecha){
        return sp.getString(("v_"+getUID()+"_"+fecha),"");
    }
    public void setVehiculoFecha(String fecha, String tipo) {
        spEditor = sp.edit();
        spEditor.putString("v_"+getUID()+"_"+fecha,tipo);
        spEditor.apply();
    }

    /**
     * Same scheme with an "r_" prefix, so route and vehicle entries for one user and fecha never
     * collide.
     */
    public String getTipoRuta(String fecha){
        return sp.getString(("r_"+getUID()+"_"+fecha),"");
    }
    public void setTipoRuta(String fecha, String tipo) {
        spEditor = sp.edit();
        spEditor.putString("r_"+getUID()+"_"+fecha,tipo);
        spEditor.apply();
    }

    /**
     * commit() writes synchronously and blocks until the value is on disk, unlike the apply() most
     * setters use; getTokenComunicaciones reads this same key.
     */
    public void setToken(String t) {
        spEditor = sp.edit();
        spEditor.putString(ID.TOKEN_COM, t);
        spEditor.commit();
    }

    public int getPerfilLabo() { return sp.getInt(ID.PERF_LABO, 0); }

    public void setPerfilLabo(int perfil) {
        spEditor = sp.edit();
        spEditor.putInt(ID.PERF_LABO, perfil);
        spEditor.commit();
    }

    /**
     * True only for profile 1; the default of 0 makes an unset profile a non-supervisor.
     */
    public boolean esSupervisor(){
        return getPerfilLabo()==1;
    }

    /**
     * The key is ULT_FECHA_COM with the UID appended, e.g. "ultFechaCom42", so changing user
     * changes which timestamp is read.
     */
    public void setUltComunicacionUser(String fecha) {
        spEditor = sp.edit();
        spEditor.putString(ID.ULT_FECHA_COM+getUID(), fecha);
        spEditor.commit();
    }

    /**
     * Without a stored value for this UID, a fixed fallback date string is returned.
     */
    public String getUltComunicacionUser() {
        return sp.getString(ID.ULT_FECHA_COM+getUID(), "2000-01-01");
    }

    public String getTokenComunicaciones(){
        return sp.getString(ID.TOKEN_COM,"");
    }

    public boolean esModoSeguro() {
        return sp.getBoolean(ID.MODO_SEGURO, true);
    }
    public void setModoSeguro(boolean value) {
        spEditor = sp.edit();
        spEditor.putBoolean(ID.MODO_SEGURO, value);
        spEditor.apply();
    }

    public boolean tieneModuloComunicaciones() {
        return sp.getBoolean(ID.MODULO_COMUNICACIONES, false);
    }
    public void setModuloComunicaciones(boolean value) {
        spEditor = sp.edit();
        spEditor.putBoolean(ID.MODULO_COMUNICACIONES, value);
        spEditor.apply();
    }

    public boolean mostrarOpcionesHorario() {
        return sp.getBoolean(ID.OPCIONES_HORARIO, true);
    }
    public void setOpcionesHorario(Boolean value) {
        spEditor = sp.edit();
        spEditor.putBoolean(ID.OPCIONES_HORARIO, value);
        spEditor.apply();
    }

    public boolean aceptadaPrivacidad() {
        return sp.getBoolean(ID.PRIVACIDAD, false);
    }

    public void setAceptadaPrivacidad(boolean value) {
        spEditor = sp.edit();
        spEditor.putBoolean(ID.PRIVACIDAD, value);
        spEditor.apply();
    }

    /**
     * The value is stored as the String.valueOf text of a double, e.g. 7.5 becomes "7.5", and
     * parsed back here; an absent key yields 0.
     */
    public double getEsperadoHoy() {
        double result = 0;
        String aux = sp.getString(ID.ESPERADO_HOY, "");
        if(!aux.equals("")){
            result = Double.parseDouble(aux);
        }
        return result;
    }
    public void setEsperadoHoy(double value) {
        spEditor = sp.edit();
        spEditor.putString(ID.ESPERADO_HOY, String.valueOf(value));
        spEditor.commit();
    }
    /**
     * Same string round trip as getEsperadoHoy; 0 when never set.
     */
    public double getHorasHoy() {
        double result = 0;
        String aux = sp.getString(ID.HORAS_HOY, "");
        if(!aux.equals("")){
            result = Double.parseDouble(aux);
        }
        return result;
    }
    public void setHorasHoy(double value) {
        spEditor = sp.edit();
        spEditor.putString(ID.HORAS_HOY, String.valueOf(value));
        spEditor.commit();
    }

    /**
     * Same round trip for the weekly total; 0 when never set.
     */
    public double getHorasSemana() {
        double result = 0;
        String aux = sp.getString(ID.HORAS_SEMANA, "");
        if(!aux.equals("")){
            result = Double.parseDouble(aux);
        }
        return result;
    }
    /**
     * Saved with commit(), like the other hours totals, so the write finishes before the method
     * returns.
     */
    public void setHorasSemana(double value) {
        spEditor = sp.edit();
        spEditor.putString(ID.HORAS_SEMANA, String.valueOf(value));
        spEditor.commit();
    }
}
