/*
 * Gson model of the tests-list JSON: a URL prefix, tests and categories, each marked @Expose so
 * Expose-filtered output keeps them. Only the prefix and tests have a constructor and accessors,
 * so categories is set only by Gson.
 */
package com.velmeto.app.entity;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class Wrapper implements Serializable {


    public Wrapper(String URL_PREFIX, Test[] tests) {
        this.URL_PREFIX = URL_PREFIX;
        this.tests = tests;
    }

    @Expose
    private String URL_PREFIX;
    @Expose
    private Test[] tests;
    @Expose
    private Category[] categories;

    public String getURL_PREFIX() {
        return URL_PREFIX;
    }

    public void setURL_PREFIX(String URL_PREFIX) {
        this.URL_PREFIX = URL_PREFIX;
    }

    public Test[] getTests() {
        return tests;
    }

    public void setTests(Test[] tests) {
        this.tests = tests;
    }
}
