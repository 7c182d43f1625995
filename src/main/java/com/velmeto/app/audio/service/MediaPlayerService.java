/*
 * Each start command carries an Audio and replaces whatever is playing. play releases the old
 * player and prepares a new one asynchronously from the audio's URL, and onPrepared starts it.
 * Every callback goes to MediaManager.listener, which MediaManager.play sets before it starts the
 * service. MediaManager holds this instance from onCreate to onDestroy, so staticStop and
 * PlayerActivity can reach it.
 */
package com.velmeto.app.audio.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.velmeto.app.audio.entity.Audio;

import java.io.IOException;

/**
 * Plays one audio from its URL and tells MediaManager's listener when it loads, starts and stops.
 */
public class MediaPlayerService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener {

    public static final String EXTRA_AUDIO = "audio";

    private MediaPlayer mediaPlayer;
    private Audio audio;

    @Override
    public void onCreate() {
        super.onCreate();
        MediaManager.setService(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY means the system does not recreate the service after killing it, so a
        // lost audio is not resumed.
        if (intent != null) {
            play((Audio) intent.getSerializableExtra(EXTRA_AUDIO));
        }
        return START_NOT_STICKY;
    }

    private void play(Audio audio) {
        // MediaManager.play has already swapped in the new listener, so that listener gets
        // onMediaStopped for the old audio before onMediaLoading for this one.
        stop();
        this.audio = audio;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        try {
            mediaPlayer.setDataSource(audio.getUrl());
            MediaManager.listener.onMediaLoading();
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            // When setDataSource fails, onMediaLoading is never sent; stop still reports
            // onMediaStopped, because mediaPlayer is already set.
            stop();
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        player.start();
        MediaManager.listener.onMediaStarted(audio.getId(), player.getDuration());
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        stop();
    }

    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    /**
     * Milliseconds played so far, 0 when nothing plays.
     */
    public int getCurrentPosition() {
        return isPlaying() ? mediaPlayer.getCurrentPosition() : 0;
    }

    public void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            // Nulling the player makes a second stop a no-op, so onMediaStopped fires once per
            // player.
            mediaPlayer = null;
            MediaManager.listener.onMediaStopped();
        }
    }

    @Override
    public void onDestroy() {
        stop();
        // Cleared so MediaManager.getService returns null once the service is gone.
        MediaManager.setService(null);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
