package com.velmeto.app.models;

/**
 * Holds one outcome of a test: the text and image shown for a score between from and to.
 */
public class Result {

    private int id;

    /**
     * Inclusive score range that gives this result.
     */
    private int from;

    /**
     * Other end of the range named on from; from 0 and to 10 would match scores 0 through 10 if
     * both ends are inclusive.
     */
    private int to;

    private String text;

    private String image_url;

    public void setId(int id) {
        this.id = id;
    }

    public int getFrom() {
        return from;
    }

    public void setFrom(int from) {
        this.from = from;
    }

    public int getTo() {
        return to;
    }

    public void setTo(int to) {
        this.to = to;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getImage_url() {
        return image_url;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }
}
