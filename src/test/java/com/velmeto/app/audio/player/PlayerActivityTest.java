package com.velmeto.app.audio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velmeto.app.R;
import com.velmeto.app.Start;
import com.velmeto.app.TestApp;
import com.velmeto.app.audio.AudioListActivity;
import com.velmeto.app.audio.entity.Audio;
import com.velmeto.app.audio.entity.AudioCategory;
import com.velmeto.app.audio.service.MediaManager;
import com.velmeto.app.repository.DataRepository;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestApp.loaded();
    }

    /**
     * Opens the player on an audio of the list, as the audio list does, and waits until it plays.
     */
    public static PlayerActivity play(int category, int position) throws Exception {
        AudioCategory group = DataRepository.getInstance().getCategoriesAudio().get(category);
        Audio audio = group.getAudioList().get(position);
        // What the device's player knows of the sound: the tones of stubs/ last one second, and
        // loading one from the server takes a moment.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.getUrl()), new ShadowMediaPlayer.MediaInfo(1000, 100));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra("audio_group", group).putExtra("audio_position", position);
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        Start.runStartedServices();
        assertEquals(player.getString(R.string.loading), status(player));
        assertTrue(Start.waitUntil(() -> MediaManager.getService().isPlaying()));
        return player;
    }

    private static String status(PlayerActivity player) {
        return ((TextView) player.findViewById(R.id.tvPlayerStatus)).getText().toString();
    }

    @Test
    public void playerShowsTheAudioPlaysItAndStops() throws Exception {
        PlayerActivity player = play(0, 0);

        assertEquals("MORNING BREATH", ((TextView) player.findViewById(R.id.tvPlayerName)).getText().toString());
        assertEquals("Playing", status(player));
        assertEquals(1000, ((ProgressBar) player.findViewById(R.id.pbPlayer)).getMax());
        player.findViewById(R.id.btPlayerStop).performClick();
        assertFalse(MediaManager.getService().isPlaying());
        assertEquals("Stopped", status(player));
    }

    @Test
    public void theStopBroadcastStopsAPlayingAudio() throws Exception {
        PlayerActivity player = play(1, 0);
        app.sendBroadcast(new Intent("com.velmeto.app.audio.service.ACTION_STOP_AUDIOPLAYER"));
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(MediaManager.getService().isPlaying());
        assertEquals("Stopped", status(player));
    }

    @Test
    public void theAudioListStopsPlaybackWhenItResumesAndWhenItStops() throws Exception {
        play(0, 0);
        Intent intent = new Intent(app, AudioListActivity.class);
        ActivityController<AudioListActivity> list = Robolectric.buildActivity(AudioListActivity.class, intent).setup();
        // Well before the one-second sound ends by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertFalse(MediaManager.getService().isPlaying());

        play(1, 0);
        list.pause().stop();
        assertFalse(MediaManager.getService().isPlaying());
    }
}
