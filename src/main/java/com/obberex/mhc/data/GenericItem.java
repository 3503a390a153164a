package com.obberex.mhc.data;

/**
 * A list row with an id, a name, a date and two free text lines. What date, text1 and text2 hold
 * depends on the list (e.g. step count, points text, image URL, deadline).
 */
public class GenericItem {
    String id;
    String name;
    String date;
    String text1;
    String text2;

    public GenericItem() {

    }

    public GenericItem(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getText1() {
        return text1;
    }

    public void setText1(String text1) {
        this.text1 = text1;
    }

    public String getText2() {
        return text2;
    }

    public void setText2(String text2) {
        this.text2 = text2;
    }
}
