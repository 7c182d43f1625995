/*
 * A category's id, lang and name, each marked @Expose so Expose-filtered Gson output keeps them.
 */
package com.velmeto.app.entity;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class Category implements Serializable {
    @Expose
    private String id;
    @Expose
    private String lang;
    @Expose
    private String name;
}
