package com.cp.cls_business.app.news;

/**
 * A city from get_citys. initial is set only on the first city of each letter.
 */
public class City {
    private int id;
    private String name;
    private String initial;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getInitial() {
        return initial;
    }

    public void setInitial(String initial) {
        this.initial = initial;
    }
}
