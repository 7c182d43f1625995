/*
 * Starts the local content server and a fresh process, then calls each Client method off the main
 * thread and checks the result against the served data. The calls cover the update check, the
 * tests list, a test archive unpacked into the external cache, and the audio list.
 */
package com.velmeto.app.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.velmeto.app.Start;
import com.velmeto.app.audio.entity.AudioCategory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import contentserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class ClientTest {

    /**
     * Runs a call off the main thread while the main looper runs, as the app's callers do.
     */
    private static <T> T offMainThread(Callable<T> call) throws Exception {
        Future<T> result = Executors.newSingleThreadExecutor().submit(call);
        // A false return from Start.waitUntil fails the test here, so result.get is never left to
        // block.
        assertTrue(Start.waitUntil(result::isDone));
        // get rethrows any exception thrown by the call, wrapped in an ExecutionException.
        return result.get();
    }

    @Test
    public void clientReturnsWhatTheServerHolds() throws Exception {
        ContentServer.start();
        Start.newProcess();
        Application app = RuntimeEnvironment.getApplication();
        final Client client = Client.getInstance(app);

        assertEquals(Long.valueOf(1765200000L), offMainThread(client::checkTestList));
        assertTrue(offMainThread(client::getTestList).contains("Which season are you?"));
        assertTrue(offMainThread(() -> client.getArchive(2)));
        // Fetching archive 2 is expected to leave the files of test 2, with the t2_ prefix, in the
        // external cache.
        assertTrue(new File(app.getExternalCacheDir(), "t2_result2.png").exists());
        List<AudioCategory> audio = offMainThread(client::getAudioList);
        assertEquals("Sleep", audio.get(1).getName());
    }
}
