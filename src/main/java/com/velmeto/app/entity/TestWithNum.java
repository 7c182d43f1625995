package com.velmeto.app.entity;

/**
 * A test id with the test's number, the number that pushes and the load screen name tests by.
 */
public class TestWithNum {
    private Integer id;
    private int number;

    public TestWithNum(int id, int number) {
        this.id = id;
        this.number = number;
    }

    public Integer getId() {
        return id;
    }

    public int getNumber() {
        return number;
    }
}
