package com.velmeto.app.audio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velmeto.app.R;
import com.velmeto.app.Start;
import com.velmeto.app.TestApp;
import com.velmeto.app.audio.AudioListActivity;
import com.velmeto.app.audio.AudioListActivityTest;
import com.velmeto.app.audio.entity.Audio;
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
     * Taps the player's button, runs the service it starts and waits until the audio plays.
     */
    private static void tapPlay(PlayerActivity player) throws Exception {
        player.findViewById(R.id.btPlayerStop).performClick();
        Start.runStartedServices();
        assertEquals(player.getString(R.string.loading), status(player));
        assertTrue(Start.waitUntil(() -> MediaManager.getService().isPlaying()));
    }

    /**
     * Opens the audio list on a category, taps its audio at position and plays it from the player,
     * with the screens in Android's order: the list paused, the player created and resumed, its
     * services started, then the list stopped.
     */
    public static PlayerActivity play(int category, int position) throws Exception {
        Audio audio = DataRepository.getInstance().getCategoriesAudio().get(category).getAudioList().get(position);
        // What the device's player knows of the sound: the tones of stubs/ last five seconds, and
        // loading one from the server takes a moment.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.getUrl()), new ShadowMediaPlayer.MediaInfo(5000, 100));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AudioListActivity.class).putExtra("i", category);
        final ActivityController<AudioListActivity> list = Robolectric.buildActivity(AudioListActivity.class, intent).setup();
        assertTrue(Start.waitUntil(() -> AudioListActivityTest.grid(list.get()) != null && AudioListActivityTest.grid(list.get()).getChildCount() > 0));
        // The user looks at the list for a moment, as long as the stops it posts on resume take.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        GridView grid = AudioListActivityTest.grid(list.get());
        grid.performItemClick(grid.getChildAt(position), position, position);

        list.pause();
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, shadowOf(list.get()).getNextStartedActivity()).setup().get();
        Start.runStartedServices();
        list.stop();
        assertEquals("Play", ((TextView) player.findViewById(R.id.btPlayerStop)).getText().toString());
        tapPlay(player);
        return player;
    }

    private static String status(PlayerActivity player) {
        return ((TextView) player.findViewById(R.id.tvPlayerStatus)).getText().toString();
    }

    @Test
    public void playerShowsTheAudioPlaysItStopsAndPlaysAgain() throws Exception {
        PlayerActivity player = play(0, 0);
        TextView button = (TextView) player.findViewById(R.id.btPlayerStop);

        assertEquals("MORNING BREATH", ((TextView) player.findViewById(R.id.tvPlayerName)).getText().toString());
        assertEquals("Playing", status(player));
        assertEquals("Stop", button.getText().toString());
        final ProgressBar progress = (ProgressBar) player.findViewById(R.id.pbPlayer);
        assertEquals(5000, progress.getMax());
        assertTrue(Start.waitUntil(() -> progress.getProgress() > 0));
        button.performClick();
        assertFalse(MediaManager.getService().isPlaying());
        assertEquals("Stopped", status(player));
        assertEquals("Play", button.getText().toString());
        tapPlay(player);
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
        // Well before the five-second sound ends by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertFalse(MediaManager.getService().isPlaying());

        play(1, 0);
        list.pause().stop();
        assertFalse(MediaManager.getService().isPlaying());
    }
}
