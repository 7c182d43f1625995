/*
 * Holds one audio category as parsed from the server. name stays null until init, which
 * AudioWrapper.getList calls; init picks the language and passes this category's id down to every
 * audio.
 */
package com.velmeto.app.audio.entity;

import java.io.Serializable;
import java.util.List;

/**
 * A category of the audio list with its audios.
 */
public class AudioCategory implements Serializable {
    private Integer id;
    private String name;
    private String name_en;
    private String name_ru;
    private String image_url;
    private List<Audio> audioList;

    public Integer getId() {
        return id;
    }

    /**
     * The name in the app's language (R.string.lang).
     */
    public String getName() {
        return name;
    }

    public String getName_en() {
        return name_en;
    }

    public String getName_ru() {
        return name_ru;
    }

    public String getImage_url() {
        return image_url;
    }

    public List<Audio> getAudioList() {
        return audioList;
    }

    /**
     * audioList must be non-null here, or the loop throws NullPointerException.
     */
    void init(boolean enLang) {
        name = enLang ? name_en : name_ru;
        for (Audio audio : audioList) {
            // Audios learn their category id only here, so an audio's category is null before
            // init.
            audio.init(id, enLang);
        }
    }
}
