/*
 * Holds one record as a plain data object: two int fields, id and cortado, plus seven String
 * fields, each with a getter and a setter. The constructor assigns every field through its setter,
 * so any check later added to a setter also runs at construction. Values are stored exactly as
 * passed, with no validation, trimming or conversion.
 */
package com.example.lecturasessa;

public class datos {
    private int id;
    private String  codigo_fac;
    private String nombre;
    private String serie;
    private String utm_norte;
    private String utm_este;
    private String maxima_medicion;
    private String lecturaAnt;
    /**
     * Stored as an int, unlike the text fields; no range is enforced, so any int is accepted.
     */
    private int cortado;

    /**
     * All seven String parameters sit next to each other, so swapping two of them, such as
     * utm_norte and utm_este, still compiles and silently stores the values in the wrong fields.
     */
    public datos(int id, String codigo_fac, String nombre, String serie, String utm_norte, String utm_este,
                 String maxima_medicion, String lecturaAnt, int cortado) {
        setId(id);
        setCodigo_fac(codigo_fac);
        setNombre(nombre);
        setSerie(serie);
        setUtm_norte(utm_norte);
        setUtm_este(utm_este);
        setMaxima_medicion(maxima_medicion);
        setLecturaAnt(lecturaAnt);
        setCortado(cortado);
    }


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCodigo_fac() {
        return codigo_fac;
    }

    public void setCodigo_fac(String codigo_fac) {
        this.codigo_fac = codigo_fac;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getSerie() {
        return serie;
    }

    public void setSerie(String serie) {
        this.serie = serie;
    }

    public String getUtm_norte() {
        return utm_norte;
    }

    public void setUtm_norte(String utm_norte) {
        this.utm_norte = utm_norte;
    }

    public String getUtm_este() {
        return utm_este;
    }

    public void setUtm_este(String utm_este) {
        this.utm_este = utm_este;
    }

    public String getMaxima_medicion() {
        return maxima_medicion;
    }

    public void setMaxima_medicion(String maxima_medicion) {
        this.maxima_medicion = maxima_medicion;
    }

    public String getLecturaAnt() {
        return lecturaAnt;
    }

    public void setLecturaAnt(String lecturaAnt) {
        this.lecturaAnt = lecturaAnt;
    }

    public int getCortado() {
        return cortado;
    }

    public void setCortado(int cortado) {
        this.cortado = cortado;
    }
}
