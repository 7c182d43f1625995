/*
 * Runs each DataService action against the local content server, starting from a fresh process
 * every time. It then checks the files written to external storage, what DataRepository holds and
 * which finish broadcasts were sent. The cases cover a working server, a stopped one, a server
 * that answers only the check, the shared Volley request queue, the audio list and the test
 * archives.
 */
package com.velmeto.app.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.android.volley.NetworkDispatcher;
import com.sun.net.httpserver.HttpServer;
import com.velmeto.app.Start;
import com.velmeto.app.TestApp;
import com.velmeto.app.audio.entity.Audio;
import com.velmeto.app.audio.entity.AudioCategory;
import com.velmeto.app.models.Category;
import com.velmeto.app.models.Test;
import com.velmeto.app.repository.DataRepository;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import contentserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class DataServiceTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        // ContentServer.start does nothing when the server is already running, so calling it
        // before every test is harmless.
        ContentServer.start();
        Start.newProcess();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Collects, in order, the actions of every broadcast the app has sent, so tests can compare
     * exact sequences.
     */
    private List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    @org.junit.Test
    public void testsListIsSavedParsedAndAnnounced() throws Exception {
        DataService.startActionTestsList(app);
        // The asserts come after Start.runStartedServices, at which point the files and broadcasts
        // are expected to be in place.
        Start.runStartedServices();

        File dir = app.getExternalFilesDir(null);
        // The list file plus one file for each of the tests 1 to 3.
        for (String name : new String[]{"tests_list.txt", "test_1.txt", "test_2.txt", "test_3.txt"}) {
            assertTrue(name, new File(dir, name).exists());
        }
        DataRepository repository = DataRepository.getInstance();
        List<String> categories = new ArrayList<>();
        for (Category category : repository.getCategories()) {
            categories.add(category.getName());
        }
        // "All tests" comes first, followed by the served categories.
        assertEquals(Arrays.asList("All tests", "Character", "Mood"), categories);
        List<Integer> tests = new ArrayList<>();
        for (Test test : repository.getTests()) {
            tests.add(test.getId());
        }
        // The tests come out in the order 3, 2, 1, the reverse of their ids.
        assertEquals(Arrays.asList(3, 2, 1), tests);
        assertTrue(repository.isLoaded());
        // Exactly one broadcast is sent, and it is the success one.
        assertEquals(Arrays.asList(DataService.BROADCAST_FINISH_S_TESTS_LIST), broadcasts());
    }

    @org.junit.Test
    public void testsListWithTheServerDownReportsAnError() throws Exception {
        ContentServer.stop();
        try {
            DataService.startActionTestsList(app);
            Start.runStartedServices();
        } finally {
            // The finally block restarts the server even if the run throws, so later tests still
            // find it.
            ContentServer.start();
        }
        assertTrue(broadcasts().contains(DataService.BROADCAST_FINISH_E_TESTS_LIST));
        assertFalse(broadcasts().contains(DataService.BROADCAST_FINISH_S_TESTS_LIST));
    }

    @org.junit.Test
    public void aNewerListThatCannotBeFetchedKeepsTheStoredOne() throws Exception {
        DataService.startActionTestsList(app);
        Start.runStartedServices();
        // The second run goes to the server returned by TestApp.onlyTheCheck. It is stopped
        // afterwards and the content server is started again in its place.
        HttpServer checkOnly = TestApp.onlyTheCheck();
        try {
            DataService.startActionTestsList(app);
            Start.runStartedServices();
        } finally {
            checkOnly.stop(0);
            ContentServer.start();
        }
        // The first run succeeds and the second reports an error, in that order.
        assertEquals(Arrays.asList(DataService.BROADCAST_FINISH_S_TESTS_LIST, DataService.BROADCAST_FINISH_E_TESTS_LIST), broadcasts());
        File list = new File(app.getExternalFilesDir(null), "tests_list.txt");
        // The stored list still holds the first run's content.
        assertTrue(new String(Files.readAllBytes(list.toPath())).contains("Which season are you?"));
    }

    /**
     * Each service's requests go through the one queue of the app, with its threads.
     */
    @org.junit.Test
    public void theListsShareOneRequestQueue() throws Exception {
        // Counted before any start, so only dispatcher threads added by these four service starts
        // are measured.
        int before = dispatchers();
        for (int i = 0; i < 2; i++) {
            DataService.startActionTestsList(app);
            DataService.startActionAudioList(app);
            Start.runStartedServices();
        }
        // Volley runs four network dispatchers per queue by default, so one new queue stays within
        // five. A new queue for each of the four starts would add sixteen.
        assertTrue(dispatchers() - before <= 5);
    }

    private static int dispatchers() {
        int count = 0;
        // getAllStackTraces lists every live thread, and only Volley's NetworkDispatcher threads
        // are counted.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof NetworkDispatcher) {
                count++;
            }
        }
        return count;
    }

    @org.junit.Test
    public void audioListFillsTheRepository() throws Exception {
        DataService.startActionAudioList(app);
        Start.runStartedServices();

        List<AudioCategory> categories = DataRepository.getInstance().getCategoriesAudio();
        assertEquals(4, categories.size());
        assertEquals("Meditation", categories.get(0).getName());
        // The second category's second entry is expected to be "Night rain", with type 1 and
        // category 2.
        Audio gold = categories.get(1).getAudioList().get(1);
        assertEquals("Night rain", gold.getName());
        assertEquals(1, gold.getType());
        assertEquals(Integer.valueOf(2), gold.getCategory());
        assertEquals(Arrays.asList(DataService.BROADCAST_FINISH_S_AUDIO_LIST), broadcasts());
    }

    @org.junit.Test
    public void testArchiveIsUnzippedIntoTheExternalCache() throws Exception {
        DataService.startActionTestArchive(app, 1);
        Start.runStartedServices();

        // Done before the service stops.
        assertEquals(Arrays.asList(DataService.BROADCAST_FINISH_S_TEST_ARCHIVE), broadcasts());
        // The archive's images are expected in the external cache with the t1_ prefix.
        for (String name : new String[]{"t1_title.png", "t1_icon.png", "t1_result2.png", "t1_answer3.png"}) {
            assertTrue(name, new File(app.getExternalCacheDir(), name).exists());
        }
    }

    @org.junit.Test
    public void unknownTestArchiveIsAnError() throws Exception {
        // Id 99 is not in the served tests, so the server answers 404 and the service is expected
        // to broadcast only the error.
        DataService.startActionTestArchive(app, 99);
        Start.runStartedServices();

        assertEquals(Arrays.asList(DataService.BROADCAST_FINISH_E_TEST_ARCHIVE), broadcasts());
    }
}
