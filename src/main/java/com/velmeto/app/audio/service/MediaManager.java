package com.velmeto.app.audio.service;

import android.content.Context;
import android.content.Intent;

import com.velmeto.app.audio.entity.Audio;

/**
 * Starts and stops the playback of MediaPlayerService, and knows the running service.
 */
public class MediaManager {

    private static MediaPlayerService service;

    /**
     * Hears the playback of the audio last started with play.
     */
    static MediaListener listener;

    /**
     * The running service, or null.
     */
    public static MediaPlayerService getService() {
        return service;
    }

    static void setService(MediaPlayerService mediaPlayerService) {
        service = mediaPlayerService;
    }

    public static void play(Context context, Audio audio, MediaListener mediaListener) {
        listener = mediaListener;
        Intent intent = new Intent(context, MediaPlayerService.class);
        intent.putExtra(MediaPlayerService.EXTRA_AUDIO, audio);
        context.startService(intent);
    }

    /**
     * Stops the audio that plays, if any.
     */
    public static void staticStop(Context context) {
        if (service != null) {
            service.stop();
        }
    }
}
