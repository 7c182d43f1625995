/*
 * Checks loading test archives ahead of use against the stub content server. The load screen is
 * TestsListActivity opened with a "test_list" extra of test numbers. It records each loaded test
 * in the "app_rater" preferences, shows progress and returns to the splash. The drawer's load
 * button loads every test not yet recorded. Cancelling, leaving the screen, or a failing or
 * stopped server ends on the category list and records no test. Given a list, the splash parses
 * the stored tests, passes the numbers on, and shows a toast when it cannot parse them.
 */
package com.velmeto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.sun.net.httpserver.HttpServer;
import com.velmeto.app.activities.IndexActivity;
import com.velmeto.app.activities.TestsListActivity;
import com.velmeto.app.fragments.SelectCategoryFragment;
import com.velmeto.app.fragments.TestDescriptionFragment;
import com.velmeto.app.models.Test;
import com.velmeto.app.repository.DataRepository;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import contentserver.ContentServer;

/**
 * Loading the archives of tests ahead: from a push's list, the drawer's load button, and the
 * splash.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadingAheadTest {
    private Application app;
    /**
     * These preferences also record the loaded tests: the key is the test number and the value is
     * that number as an int, for example "2" maps to 2.
     */
    private SharedPreferences loaded;

    @Before
    public void setUp() throws Exception {
        app = TestApp.loaded();
        loaded = app.getSharedPreferences("app_rater", Context.MODE_PRIVATE);
    }

    private static ArrayList<String> list(String... numbers) {
        return new ArrayList<>(Arrays.asList(numbers));
    }

    /**
     * Opens the load screen on the tests of a push's list, as the splash does.
     */
    private TestsListActivity openLoadScreen(ArrayList<String> numbers) {
        // The numbers travel as a serializable ArrayList of strings under "test_list".
        Intent intent = new Intent(app, TestsListActivity.class).putExtra("test_list", numbers);
        return Robolectric.buildActivity(TestsListActivity.class, intent).setup().get();
    }

    /**
     * Opens the tests list and taps the drawer's load button.
     */
    private TestsListActivity loadAll() {
        TestsListActivity activity = Robolectric.buildActivity(TestsListActivity.class, new Intent(app, TestsListActivity.class)).setup().get();
        activity.findViewById(R.id.button_load).performClick();
        return activity;
    }

    /**
     * Waits until the load screen is done and returns to the splash.
     */
    private static void assertBackToTheSplash(final TestsListActivity activity) {
        // Peeking leaves the started intent in place, so getNextStartedActivity can still take it
        // and check that it targets the splash.
        assertTrue(Start.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null));
        Intent splash = shadowOf(activity).getNextStartedActivity();
        assertEquals(IndexActivity.class.getName(), splash.getComponent().getClassName());
    }

    /**
     * Waits until the load screen gives up and shows the category list.
     */
    private static void assertCancelled(final TestsListActivity activity) {
        assertTrue(Start.waitUntil(() -> TestApp.fragment(activity) instanceof SelectCategoryFragment));
    }

    @org.junit.Test
    public void theLoadScreenLoadsTheListedTestsAndReturnsToTheSplash() {
        TestsListActivity activity = openLoadScreen(list("1", "2"));

        assertBackToTheSplash(activity);
        assertEquals(1, loaded.getInt("1", 0));
        assertEquals(2, loaded.getInt("2", 0));
        // Test 3 was not in the list, so it must stay unrecorded.
        assertFalse(loaded.contains("3"));
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.pbResultProcessing)).getProgress());
        assertEquals("Loading 100%", ((TextView) activity.findViewById(R.id.tvResultProcessing)).getText().toString());
    }

    @org.junit.Test
    public void cancelStopsTheLoadAndShowsTheCategoryList() {
        final TestsListActivity activity = openLoadScreen(list("1", "2"));
        activity.findViewById(R.id.button_cancel).performClick();

        assertCancelled(activity);
        // Expects the whole 4 s to pass with neither test 1 recorded nor a return to the splash.
        assertFalse(Start.waitUntil(() -> loaded.contains("1") || shadowOf(activity).peekNextStartedActivity() != null, 4000));
    }

    @org.junit.Test
    public void theDrawersLoadButtonLoadsEveryTestNotYetLoadedWhichThenOpensOffline() throws Exception {
        // Test 2 is recorded first, so the drawer's load must record the remaining tests 1 and 3.
        assertBackToTheSplash(openLoadScreen(list("2")));
        assertBackToTheSplash(loadAll());
        assertEquals(1, loaded.getInt("1", 0));
        assertEquals(3, loaded.getInt("3", 0));

        // With the server stopped, the opened test must come from its loaded archive: the continue
        // button shows and the description image draws.
        ContentServer.stop();
        try {
            final TestsListActivity tests = Robolectric.buildActivity(TestsListActivity.class, new Intent(app, TestsListActivity.class)).setup().get();
            assertTrue(Start.waitUntil(() -> TestApp.testsList(tests).getChildCount() == 3));
            TestApp.tapTest(TestApp.testsList(tests), 1);
            assertTrue(Start.waitUntil(() -> TestApp.fragment(tests) instanceof TestDescriptionFragment));
            final View description = TestApp.fragment(tests).getView();
            assertEquals(View.VISIBLE, description.findViewById(R.id.flDescriptionContinue).getVisibility());
            assertTrue(Start.waitUntil(() -> ((ImageView) description.findViewById(R.id.ivTestDescription)).getDrawable() != null));
        } finally {
            ContentServer.start();
        }
    }

    @org.junit.Test
    public void withTheServerDownTheLoadRecordsNoTest() throws Exception {
        // No list stored yet, and the server fails to send it: the load is cancelled.
        HttpServer checkOnly = TestApp.onlyTheCheck();
        // The check server is stopped at once with stop(0), so the next load finds no server
        // answering at all.
        try {
            assertCancelled(loadAll());
        } finally {
            checkOnly.stop(0);
        }
        try {
            // Nor does it answer at all.
            assertCancelled(loadAll());
            assertFalse(loaded.contains("1"));

            // The server is up just long enough to load test 2, then stopped, so loading 1 and 3
            // fails at its first archive.
            ContentServer.start();
            assertBackToTheSplash(openLoadScreen(list("2")));
            ContentServer.stop();
            // The first archive that fails cancels the load.
            assertCancelled(loadAll());
            assertFalse(loaded.contains("1") || loaded.contains("3"));
        } finally {
            ContentServer.start();
        }
    }

    @org.junit.Test
    public void leavingTheLoadScreenStopsTheLoad() {
        TestApp.leave(openLoadScreen(list("1", "2")));
        // Leaving the screen must stop the load: for 3 s, test 1 never gets recorded.
        assertFalse(Start.waitUntil(() -> loaded.contains("1"), 3000));
    }

    @org.junit.Test
    public void anEmptyStoredListHasNothingToLoad() throws Exception {
        assertBackToTheSplash(openLoadScreen(list("1")));
        // Empties the stored test_list file to zero bytes.
        new FileOutputStream(app.getFileStreamPath("test_list")).close();

        ((IndexActivity) Start.launch()).checkLoaded();
        // With the stored list empty, neither checkLoaded nor the drawer's load records test 2.
        assertBackToTheSplash(loadAll());
        assertFalse(loaded.contains("2"));
    }

    @org.junit.Test
    public void theSplashWithAListParsesTheStoredTestsAndOpensTheLoadScreen() {
        // Loads test 1 first; the repository later holds only test 1 among the parsed tests.
        assertBackToTheSplash(openLoadScreen(list("1")));
        Intent intent = new Intent(app, IndexActivity.class).putExtra("test_list", list("2", "3"));
        final Activity splash = Robolectric.buildActivity(IndexActivity.class, intent).setup().get();

        // The splash must pass the same numbers to the load screen and finish itself.
        assertTrue(Start.waitUntil(() -> shadowOf(splash).peekNextStartedActivity() != null));
        Intent load = shadowOf(splash).getNextStartedActivity();
        assertEquals(TestsListActivity.class.getName(), load.getComponent().getClassName());
        assertEquals(list("2", "3"), load.getSerializableExtra("test_list"));
        assertTrue(splash.isFinishing());
        ArrayList<Integer> tests = new ArrayList<>();
        for (Test test : DataRepository.getInstance().getTests()) {
            tests.add(test.getId());
        }
        assertEquals(Arrays.asList(1), tests);

        // Continue at once; the splash is left before the list is parsed, and opens nothing more.
        DataRepository.getInstance().setTests(null);
        Activity atOnce = Robolectric.buildActivity(IndexActivity.class, intent).create().start().get();
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(atOnce);
        // Continue is tapped before the parse can finish, and it must still pass the numbers on.
        atOnce.findViewById(R.id.flIndexContinue).performClick();
        assertEquals(list("2", "3"), shadowOf(atOnce).getNextStartedActivity().getSerializableExtra("test_list"));
        TestApp.leave(atOnce);
        assertTrue(Start.waitUntil(() -> DataRepository.getInstance().getTests() != null));
        // After the late parse, the splash that was left starts nothing more.
        assertNull(shadowOf(atOnce).getNextStartedActivity());
    }

    @org.junit.Test
    public void theSplashSaysWhenItCannotParseTheStoredList() {
        // Deleting tests_list.txt makes the stored list unreadable, which must bring up the
        // parse_error toast; asserting the delete also proves the file existed.
        assertTrue(new File(app.getExternalFilesDir(null), "tests_list.txt").delete());
        Intent intent = new Intent(app, IndexActivity.class).putExtra("test_list", list("1"));
        Robolectric.buildActivity(IndexActivity.class, intent).setup();

        assertTrue(Start.waitUntil(() -> app.getString(R.string.parse_error).equals(ShadowToast.getTextOfLatestToast())));
    }

    @org.junit.Test
    public void checkLoadedDownloadsAndRecordsTheTestsNotYetLoaded() throws Exception {
        // After test 1 is loaded, checkLoaded on a fresh launch must download 2 and 3, each
        // recorded under its own number.
        assertBackToTheSplash(openLoadScreen(list("1")));
        ((IndexActivity) Start.launch()).checkLoaded();

        assertTrue(Start.waitUntil(() -> loaded.getInt("2", 0) == 2 && loaded.getInt("3", 0) == 3));
    }
}
