package com.prileren.mapupdater;

/**
 * One row of LayoutActivity's list. type 1 is a header row, 2 a highlighted row, 0 a plain row.
 */
public class Movie {
    private int type;
    private String name;
    private String time;

    public Movie(int type, String name, String time) {
        this.type = type;
        this.name = name;
        this.time = time;
    }

    public int getType() { return type; }
    public String getName() { return name; }
    public String getTime() { return time; }
}
