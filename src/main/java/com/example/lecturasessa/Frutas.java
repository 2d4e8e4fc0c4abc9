package com.example.lecturasessa;

/**
 * A street of the reader's round, as listarcalles.php returns it.
 */
public class Frutas {
    private int id;
    private String calles;
    private String nro;

    /**
     * Stored as given; no check for null or an empty street.
     */
    public Frutas(int id, String calles, String nro) {
        this.id = id;
        this.calles = calles;
        this.nro = nro;
    }

    public String getName() {
        return calles;
    }
}
