/*
 * Data holder for one test, with an id getter and a setter for the URL prefix, which is filled in
 * after construction. Every field carries @Expose, which matters only to a Gson instance built to
 * honour it.
 */
package com.velmeto.app.entity;

import com.google.gson.JsonArray;
import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * One test as the server sends it; results and questions are kept as sent.
 */
public class Test implements Serializable {
    @Expose
    private String URL_PREFIX;
    @Expose
    private int id;
    @Expose
    private String lang;
    @Expose
    private int categoryId;
    @Expose
    private int timestamp;
    @Expose
    private String title;
    @Expose
    private String image;
    @Expose
    private String icon;
    @Expose
    private String type;
    @Expose
    private int number;
    @Expose
    private String description;
    @Expose
    private JsonArray results;
    @Expose
    private JsonArray questions;

    public int getId() {
        return id;
    }

    public void setURL_PREFIX(String URL_PREFIX) {
        this.URL_PREFIX = URL_PREFIX;
    }
}
