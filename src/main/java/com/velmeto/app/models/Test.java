/*
 * Model of one test. It is built either empty and filled by setters, or from one tests-list JSON
 * object, which sets only the id, title, two image URLs, type, category id and timestamp. After
 * the JSON constructor, questions, results, number and description stay null, so resetTest needs
 * setQuestions to be called first.
 */
package com.velmeto.app.models;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Test {

    private int id;

    private String title;

    private String title_url;

    private String preview_url;

    /**
     * "1" marks a gold test.
     */
    private String type;

    private Category category;

    private Integer timestamp;

    /**
     * Public and set by neither constructor, so it starts false.
     */
    public boolean isRead;

    /**
     * Held as a String here, unlike the int number in entity.Test.
     */
    private String number;

    private String description;

    private List<Result> results;

    private List<Question> questions;

    public Test() {
    }

    /**
     * Reads one test of the tests list; urlPrefix is prepended to non-empty image names.
     */
    public Test(JSONObject json, String urlPrefix) throws JSONException {
        // getInt and getString throw JSONException when a key is missing, so id, title, type,
        // categoryId and timestamp are required, while image and icon are optional.
        id = json.getInt("id");
        title = json.getString("title");
        title_url = imageUrl(json, "image", urlPrefix);
        preview_url = imageUrl(json, "icon", urlPrefix);
        type = json.getString("type");
        // The category gets only its id; its name stays null.
        category = new Category();
        category.setId(json.getInt("categoryId"));
        timestamp = json.getInt("timestamp");
    }

    private static String imageUrl(JSONObject json, String name, String urlPrefix) throws JSONException {
        // With prefix "img/", "image":"a.png" gives "img/a.png", while "image":"" or a missing key
        // gives null, so callers can tell there is no picture.
        return json.has(name) ? (json.getString(name).equals("") ? null : urlPrefix + json.getString(name)) : null;
    }

    /**
     * Clears every question's passed flag and answer selection, so the test starts over.
     */
    public void resetTest() {
        // Throws NullPointerException if questions was never set, as after the JSON constructor.
        for (Question question : questions) {
            question.setPassed(false);
            question.resetAllAnswers();
        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle_url() {
        return title_url;
    }

    public void setTitle_url(String title_url) {
        this.title_url = title_url;
    }

    public String getPreview_url() {
        return preview_url;
    }

    public void setPreview_url(String preview_url) {
        this.preview_url = preview_url;
    }

    public String getType() {
        return type;
    }

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public Integer getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Integer timestamp) {
        this.timestamp = timestamp;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<Result> getResults() {
        return results;
    }

    public void setResults(List<Result> results) {
        this.results = results;
    }

    public List<Question> getQuestions() {
        return questions;
    }

    public void setQuestions(List<Question> questions) {
        this.questions = questions;
    }
}
