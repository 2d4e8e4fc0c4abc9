/*
 * Holds an id and a name, set once by the constructor and read through two getters.
 */
package com.example.lecturasessa;

public class base {
    private int id;
    private String name;

    public base(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
