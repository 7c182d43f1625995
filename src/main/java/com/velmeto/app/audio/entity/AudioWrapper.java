package com.velmeto.app.audio.entity;

import android.content.Context;

import com.velmeto.app.R;

import java.util.List;

/**
 * The audio list as the server sends it: {"categories": [...]}, each category holding its audios.
 */
public class AudioWrapper {
    private List<AudioCategory> categories;

    /**
     * The categories with their names, and their audios' names, in the app's language.
     */
    public List<AudioCategory> getList(Context context) {
        boolean enLang = context.getString(R.string.lang).equals("en");
        for (AudioCategory category : categories) {
            category.init(enLang);
        }
        return categories;
    }
}
