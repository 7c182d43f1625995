/*
 * Robolectric tests that drive TestsListActivity the way a user would, on the content that
 * TestApp.loaded puts in place before each test. open starts the screen for a category and waits
 * for its list. The two startTest methods chain a tap on a test, the wait for its description, a
 * run of the started services that loads its archive, and the tap on Next. answer can then pick
 * cells on the TestFragment that follows. The checks look at the fragment in the container, texts,
 * drawables by resource id, toasts and the intents the screen starts. Views and fragments appear
 * after background work, so the checks wait for them with Start.waitUntil.
 */
package com.velmeto.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velmeto.app.R;
import com.velmeto.app.Start;
import com.velmeto.app.TestApp;
import com.velmeto.app.audio.AudioListActivity;
import com.velmeto.app.fragments.ResultFragment;
import com.velmeto.app.fragments.ResultProcessingFragment;
import com.velmeto.app.fragments.SelectCategoryFragment;
import com.velmeto.app.fragments.TestDescriptionFragment;
import com.velmeto.app.fragments.TestFragment;
import com.velmeto.app.logic.TestManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import contentserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class TestsListActivityTest {
    /**
     * Set anew before each test. It is used for strings, shared preferences, external files and
     * the connectivity service.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Starts the content server, begins a new process and runs the services that load the
        // tests list and the audio list, so each test starts with both lists filled.
        app = TestApp.loaded();
    }

    /**
     * The category extra picks the tests shown; 0 is the list titled "All tests". setup() runs the
     * screen through create, start and resume, and the assertion fails the test if the list never
     * gets a row.
     */
    private TestsListActivity open(int category) {
        Intent intent = new Intent(app, TestsListActivity.class).putExtra("category", category);
        final TestsListActivity activity = Robolectric.buildActivity(TestsListActivity.class, intent).setup().get();
        assertTrue(Start.waitUntil(() -> TestApp.testsList(activity) != null && TestApp.testsList(activity).getChildCount() > 0));
        return activity;
    }

    /**
     * Throws ClassCastException if the view of that id is not a TextView.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void allTestsShowTitlesImagesAndLocks() {
        // In category 0, row 0 shows a lock, while row 1 has none and has no read mark yet.
        TestsListActivity activity = open(0);

        ListView list = TestApp.testsList(activity);
        assertEquals("All tests", text(activity.getWindow().getDecorView(), R.id.tvActionBarTitle));
        assertEquals(3, list.getChildCount());
        assertEquals("What drives you?", text(list.getChildAt(0), R.id.tvTestItemName));
        assertEquals("How calm are you?", text(list.getChildAt(2), R.id.tvTestItemName));
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.imageViewLock).getVisibility());
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.imageViewLock).getVisibility());
        assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.imageView2).getVisibility());
        final ImageView preview = (ImageView) list.getChildAt(1).findViewById(R.id.imageView);
        // The preview image loads after the row is shown, so the test waits for it.
        assertTrue(Start.waitUntil(() -> preview.getDrawable() != null));
    }

    @Test
    public void tappingAFreeTestShowsItsDescriptionAndLoadsItsArchive() throws Exception {
        TestsListActivity activity = open(0);
        // tapTest finds the row by the id in its tag, not by its position, so id 1 is the row
        // titled "How calm are you?".
        TestApp.tapTest(TestApp.testsList(activity), 1);
        assertTrue(Start.waitUntil(() -> TestApp.fragment(activity) instanceof TestDescriptionFragment));
        View description = TestApp.fragment(activity).getView();

        assertEquals("HOW CALM ARE YOU?", text(description, R.id.tvDescriptionTitle));
        assertEquals("Three questions about the way you meet a busy day.", text(description, R.id.tvDescription));
        assertEquals(View.INVISIBLE, description.findViewById(R.id.flDescriptionContinue).getVisibility());
        // Next stays invisible until the services started by the tap have run and loaded the
        // archive. Only then does it turn visible.
        Start.runStartedServices();
        assertTrue(Start.waitUntil(() -> description.findViewById(R.id.flDescriptionContinue).getVisibility() == View.VISIBLE));
        assertEquals("Next", text(description, R.id.flDescriptionContinue));
    }

    /**
     * Maps an answer index 0 to 2 onto the first three answer cells. A question may also show
     * cell4, but no answer here picks it, and an index of 3 or more throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final int[] CELLS = {R.id.cell1, R.id.cell2, R.id.cell3};

    /**
     * Opens the description of test id, waits for its archive and goes on to its first question.
     */
    private TestsListActivity startTest(int id) throws Exception {
        TestsListActivity activity = open(0);
        return startTest(activity, TestApp.testsList(activity), id);
    }

    /**
     * Works on any list of tests, such as the list of SelectCategoryFragment. It returns the same
     * activity once its first question is on screen.
     */
    private static TestsListActivity startTest(final TestsListActivity activity, ListView list, int id) throws Exception {
        TestApp.tapTest(list, id);
        assertTrue(Start.waitUntil(() -> TestApp.fragment(activity) instanceof TestDescriptionFragment));
        // The view is taken before the services run because the same Next view is the one that
        // later turns visible.
        final View next = TestApp.fragment(activity).getView().findViewById(R.id.flDescriptionContinue);
        Start.runStartedServices();
        assertTrue(Start.waitUntil(() -> next.getVisibility() == View.VISIBLE));
        next.performClick();
        assertTrue(Start.waitUntil(() -> TestApp.fragment(activity) instanceof TestFragment));
        return activity;
    }

    /**
     * Each index answers one question: a click on that cell, then on Next. So answer(activity, 1,
     * 0) answers two questions in a row, on the same fragment view that shows each next question.
     */
    private static void answer(TestsListActivity activity, int... cells) {
        View question = TestApp.fragment(activity).getView();
        for (int cell : cells) {
            question.findViewById(CELLS[cell]).performClick();
            question.findViewById(R.id.btnTestNext).performClick();
        }
    }

    /**
     * Robolectric's shadow records the resource a drawable was built from, so a drawable can be
     * compared with an R.drawable id.
     */
    private static int resourceOf(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void takingARangedTestGivesTheResultWhoseRangeHoldsTheScore() throws Exception {
        final TestsListActivity activity = startTest(1);
        View test = TestApp.fragment(activity).getView();
        final View first = test.findViewById(R.id.cell1);
        assertEquals("read a book", text(first, R.id.tv));
        assertTrue(Start.waitUntil(() -> ((ImageView) first.findViewById(R.id.iv)).getDrawable() != null));
        assertEquals(View.GONE, test.findViewById(R.id.cell4).getVisibility());

        // Next with no answer picked only shows the select_answer toast, and the question stays.
        test.findViewById(R.id.btnTestNext).performClick();
        assertEquals(app.getString(R.string.select_answer), ShadowToast.getTextOfLatestToast());
        test.findViewById(R.id.cell3).performClick();
        assertEquals(R.drawable.item_selected, resourceOf((ImageView) test.findViewById(R.id.cell3).findViewById(R.id.ivSelected)));
        assertEquals(R.drawable.item_unselected, resourceOf((ImageView) first.findViewById(R.id.ivSelected)));
        test.findViewById(R.id.btnTestNext).performClick();
        assertEquals("A friend cancels your plans. You...", text(test, R.id.tvTestQuestion));
        assertEquals("Question 2 of 3", text(activity.getWindow().getDecorView(), R.id.tvActionBarTitle));
        View dot = ((android.view.ViewGroup) test.findViewById(R.id.gvTestQuestionsPassed)).getChildAt(1);
        // The second dot of the progress row is drawn from oval_red once the second question is
        // shown.
        assertEquals(R.drawable.oval_red, shadowOf(dot.getBackground()).getCreatedFromResId());

        // Completes the three questions with cell indexes 2, 1 and 0.
        answer(activity, 1, 0);
        assertTrue(Start.waitUntil(() -> TestApp.fragment(activity) instanceof ResultFragment));
        final View result = TestApp.fragment(activity).getView();
        assertEquals("Mostly calm: a hard day stirs you, then you settle.", text(result, R.id.tvResultDescription));
        // A finished test is stored in the "readingtest" preferences under "test" plus its id.
        assertTrue(app.getSharedPreferences("readingtest", Context.MODE_PRIVATE).getBoolean("test1", false));
        assertTrue(Start.waitUntil(() -> ((ImageView) result.findViewById(R.id.ivResult)).getDrawable() != null));

        // A file:// URI may be shared only by an app that targets Android 6 or lower.
        assertTrue(app.getApplicationInfo().targetSdkVersion < 24);
        result.findViewById(R.id.ivShare).performClick();
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("Mostly calm: a hard day stirs you, then you settle."));
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/t1_result1.png"));

        // Repeat starts the same test again from its first question, with no answer picked.
        result.findViewById(R.id.btnResultRepeat).performClick();
        assertTrue(Start.waitUntil(() -> TestApp.fragment(activity) instanceof TestFragment));
        assertEquals("Your train is late. You...", text(TestApp.fragment(activity).getView(), R.id.tvTestQuestion));
        assertFalse(TestManager.currentInstance().getCurrentQuestion().isAnySelected());
    }

    @Test
    public void takingALetteredTestGivesTheResultOfTheMostFrequentLetter() throws Exception {
        final TestsListActivity activity = startTest(2);
        assertEquals("planning something new", text(TestApp.fragment(activity).getView().findViewById(R.id.cell1), R.id.tv));

        // Picks cell index 1 twice and index 2 once.
        answer(activity, 1, 1, 2);
        assertTrue(Start.waitUntil(() -> TestApp.fragment(activity) instanceof ResultFragment));
        View result = TestApp.fragment(activity).getView();
        assertEquals("Summer: warm and open, you live in the moment.", text(result, R.id.tvResultDescription));
        // This result has no image: the text alone is shared.
        result.findViewById(R.id.ivShare).performClick();
        // The chooser's SEND intent has no EXTRA_STREAM when the result has no image.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));

        result.findViewById(R.id.btnResultExit).performClick();
        // Exit starts TestsListActivity again and finishes this screen.
        assertEquals(TestsListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // The app starts again.
        TestApp.loaded();
        // Row 1 now shows its read mark as full_en, even after the new process of TestApp.loaded,
        // so the mark is read back from stored data.
        ImageView read = (ImageView) TestApp.testsList(open(0)).getChildAt(1).findViewById(R.id.imageView2);
        assertEquals(View.VISIBLE, read.getVisibility());
        assertEquals(R.drawable.full_en, resourceOf(read));
    }

    /**
     * After a load screen is cancelled, a test's Exit reopens the tests list, not the load screen.
     */
    @Test
    public void exitAfterACancelledLoadReopensTheTestsList() throws Exception {
        // A "test_list" extra of test ids, in place of a category, opens the load screen with its
        // cancel button.
        Intent intent = new Intent(app, TestsListActivity.class).putExtra("test_list", new ArrayList<>(Arrays.asList("1")));
        final TestsListActivity activity = Robolectric.buildActivity(TestsListActivity.class, intent).setup().get();
        activity.findViewById(R.id.button_cancel).performClick();
        // Cancel shows the SelectCategoryFragment, whose list of three tests appears only after it
        // has loaded.
        assertTrue(Start.waitUntil(() -> TestApp.fragment(activity) instanceof SelectCategoryFragment));
        final ListView list = (ListView) activity.findViewById(R.id.listView);
        assertTrue(Start.waitUntil(() -> list.getChildCount() == 3));
        startTest(activity, list, 2);
        answer(activity, 1, 1, 2);
        assertTrue(Start.waitUntil(() -> TestApp.fragment(activity) instanceof ResultFragment));

        TestApp.fragment(activity).getView().findViewById(R.id.btnResultExit).performClick();
        // The intent Exit starts carries no "test_list" extra, so the load screen does not open a
        // second time.
        assertNull(shadowOf(activity).getNextStartedActivity().getSerializableExtra("test_list"));
    }

    /**
     * The screen is left while a tapped test is read, or while a result is worked out.
     */
    @Test
    public void leavingWhileATestIsReadOrItsResultWorkedOutIsSafe() throws Exception {
        TestsListActivity activity = open(1);
        TestApp.tapTest(TestApp.testsList(activity), 2);
        // No assertion follows: the test passes if nothing throws while the screen is torn down
        // and the looper runs what was pending.
        TestApp.leave(activity);

        final TestsListActivity second = startTest(2);
        answer(second, 1, 1, 2);
        // Waits for the fragment shown while the result is worked out, then leaves the screen
        // during that step.
        assertTrue(Start.waitUntil(() -> TestApp.fragment(second) instanceof ResultProcessingFragment));
        TestApp.leave(second);
    }

    @Test
    public void withNoConnectionADescriptionSaysTheDataIsLostAndAFailedDownloadIsAnError() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so that the connection can be restored. A null active network is what the screen
        // reads as no connection.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        TestsListActivity activity = open(0);
        TestApp.tapTest(TestApp.testsList(activity), 1);

        assertTrue(Start.waitUntil(() -> TestApp.fragment(activity) instanceof TestDescriptionFragment));
        // With no connection, tapping a test still opens its description, but shows the data_lost
        // toast and never shows Next.
        assertEquals(app.getString(R.string.data_lost), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, TestApp.fragment(activity).getView().findViewById(R.id.flDescriptionContinue).getVisibility());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The connection is back but the server is down, so the archive download fails.
        ContentServer.stop();
        try {
            TestsListActivity second = open(0);
            TestApp.tapTest(TestApp.testsList(second), 1);
            assertTrue(Start.waitUntil(() -> TestApp.fragment(second) instanceof TestDescriptionFragment));
            final View progress = TestApp.fragment(second).getView().findViewById(R.id.pbResultProcessing);
            // The progress bar shows while the download is pending and is hidden once the started
            // services have run.
            assertEquals(View.VISIBLE, progress.getVisibility());
            Start.runStartedServices();
            assertTrue(Start.waitUntil(() -> progress.getVisibility() == View.GONE));
            assertEquals(app.getString(R.string.parse_error), ShadowToast.getTextOfLatestToast());
            assertEquals(View.INVISIBLE, TestApp.fragment(second).getView().findViewById(R.id.flDescriptionContinue).getVisibility());
        } finally {
            // Runs even when an assertion fails, so the server is up again for whatever runs after
            // this test.
            ContentServer.start();
        }
    }

    /**
     * In the drawer's list of all tests, which ignores taps while a test is read.
     */
    @Test
    public void aMissingTestFileIsAParseErrorAndAnotherTestStillOpens() {
        TestsListActivity activity = open(0);
        // Drawer group 1, child 0 opens SelectCategoryFragment with the list of all tests.
        TestApp.clickDrawer((ExpandableListView) activity.findViewById(R.id.lvDrawerList), 1, 0);
        assertTrue(Start.waitUntil(() -> TestApp.fragment(activity) instanceof SelectCategoryFragment));
        final ListView list = (ListView) activity.findViewById(R.id.listView);
        assertTrue(Start.waitUntil(() -> list.getChildCount() == 3));
        // delete() returns false if there is no such file, so this also checks that test 2's file
        // was on disk before.
        assertTrue(new File(app.getExternalFilesDir(null), "test_2.txt").delete());
        TestApp.tapTest(list, 2);

        // A missing test file gives the parse_error toast. No description opens, and the list is
        // enabled again, so the next tap is handled.
        assertTrue(Start.waitUntil(() -> app.getString(R.string.parse_error).equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(TestApp.fragment(activity) instanceof TestDescriptionFragment);
        assertTrue(list.isEnabled());
        TestApp.tapTest(list, 1);
        assertTrue(Start.waitUntil(() -> TestApp.fragment(activity) instanceof TestDescriptionFragment));
    }

    @Test
    public void drawerOpensATestCategoryTheAudioOrTheMainMenu() {
        final TestsListActivity activity = open(0);
        ExpandableListView drawer = (ExpandableListView) activity.findViewById(R.id.lvDrawerList);

        // Drawer group 1, child 1 shows the "Character" category, with two tests, in this same
        // screen, which keeps running.
        TestApp.clickDrawer(drawer, 1, 1);
        assertTrue(Start.waitUntil(() -> TestApp.testsList(activity).getChildCount() == 2));
        assertEquals("Character", text(activity.getWindow().getDecorView(), R.id.tvActionBarTitle));
        assertEquals("Which season are you?", text(TestApp.testsList(activity).getChildAt(1), R.id.tvTestItemName));
        assertFalse(activity.isFinishing());

        // Drawer group 2 starts the audio list. The child index becomes the tab extra "i", and
        // this screen finishes.
        TestApp.clickDrawer(drawer, 2, 1);
        Intent audio = shadowOf(activity).getNextStartedActivity();
        assertEquals(AudioListActivity.class.getName(), audio.getComponent().getClassName());
        assertEquals(1, audio.getIntExtra("i", -1));
        assertTrue(activity.isFinishing());

        TestsListActivity second = open(0);
        // A child of -1 taps the group row itself. Group 0 finishes the screen.
        TestApp.clickDrawer((ExpandableListView) second.findViewById(R.id.lvDrawerList), 0, -1);
        assertTrue(second.isFinishing());
    }
}
