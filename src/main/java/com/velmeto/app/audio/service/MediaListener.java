/*
 * Callback contract for media playback events: loading, started (with an id and a maximum), and
 * stopped.
 */
package com.velmeto.app.audio.service;

public interface MediaListener {

    void onMediaLoading();

    void onMediaStarted(int audio_id, int max);

    void onMediaStopped();
}
