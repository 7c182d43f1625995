/*
 * Checks the main menu of categories in a fresh process: it opens with no grid adapter and the
 * tests button disabled, and stays so when the tests list cannot be fetched while the content
 * server is stopped. Once both lists load, it checks for four categories and an enabled tests
 * button, that tapping an audio category starts the audio list with that position, and that the
 * tests button starts the tests list.
 */
package com.velmeto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.velmeto.app.activities.TestsListActivity;
import com.velmeto.app.audio.AudioListActivity;
import com.velmeto.app.services.DataService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import contentserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class GlobalCategoryActivityTest {

    /**
     * The menu opens before the lists have loaded, as the splash's Continue allows.
     */
    @Test
    public void mainMenuOpensTheTestsOnceLoadedAndEachAudioCategory() throws Exception {
        // Resets the repository and client singletons, so lists loaded by an earlier test cannot
        // fill the grid or enable the button before the asserts below.
        Start.newProcess();
        final GlobalCategoryActivity activity = Robolectric.setupActivity(GlobalCategoryActivity.class);
        final GridView grid = (GridView) activity.findViewById(R.id.gvCategories);
        final View tests = activity.findViewById(R.id.btTests);
        assertEquals(null, grid.getAdapter());
        assertFalse(tests.isEnabled());

        // A first start with the server down loads no list.
        ContentServer.stop();
        try {
            DataService.startActionTestsList(activity);
            Start.runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(tests.isEnabled());
        } finally {
            // Restarted in finally, so the server is up for the loads below even if the assert
            // fails.
            ContentServer.start();
        }
        DataService.startActionTestsList(activity);
        DataService.startActionAudioList(activity);
        Start.runStartedServices();
        assertTrue(Start.waitUntil(() -> grid.getChildCount() == 4 && tests.isEnabled()));
        assertEquals("SLEEP", ((TextView) grid.getChildAt(1).findViewById(R.id.txtItem)).getText().toString());

        // Position 1 is the second category, "SLEEP"; the audio list must receive that same
        // position as the int extra "i".
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent audio = shadowOf(activity).getNextStartedActivity();
        assertEquals(AudioListActivity.class.getName(), audio.getComponent().getClassName());
        assertEquals(1, audio.getIntExtra("i", -1));

        tests.performClick();
        assertEquals(TestsListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
