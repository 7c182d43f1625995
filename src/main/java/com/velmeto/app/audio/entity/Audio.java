package com.velmeto.app.audio.entity;

import java.io.Serializable;

/**
 * One audio of the audio list; type 0 is free and 1 needs gold status.
 */
public class Audio implements Serializable {
    private Integer id;
    private Integer category;
    private int type;
    private String name;
    private String name_en;
    private String name_ru;
    private String image_url;
    private String url;

    public Integer getId() {
        return id;
    }

    public Integer getCategory() {
        return category;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getImage_url() {
        return image_url;
    }

    /**
     * Address of the sound itself.
     */
    public String getUrl() {
        return url;
    }

    void init(Integer category, boolean enLang) {
        this.category = category;
        name = enLang ? name_en : name_ru;
    }
}
