package com.velmeto.app.models;

public class Answer {

    private int id;

    private String text;

    private String image_url;

    /**
     * Points for ranged tests, or a letter (A, B, C or O) for lettered tests.
     */
    private String result;

    private boolean selected;

    public void setId(int id) {
        this.id = id;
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

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    /**
     * The result as points; a letter counts -1, so a lettered test ends with a negative score.
     */
    public int getResultI() {
        try {
            return Integer.parseInt(result);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
