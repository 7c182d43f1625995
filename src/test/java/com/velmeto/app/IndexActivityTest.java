/*
 * Checks the launcher splash opened through Start.launch. It shows one of twelve numbered quotes
 * with the author of the same number, and tapping the quote changes it. Continue opens the main
 * menu and finishes the splash. The third launch shows a rating dialog whose buttons record their
 * outcome in the "app_rater" preferences: Rate opens the app's store page, and Not now resets the
 * start count.
 */
package com.velmeto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.widget.TextView;

import com.velmeto.app.activities.IndexActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class IndexActivityTest {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void launcherShowsAQuoteAndItsAuthor() throws Exception {
        Activity activity = Start.launch();

        assertTrue(activity instanceof IndexActivity);
        Resources res = activity.getResources();
        String quote = text(activity, R.id.tvLogoText);
        // Searches text_1 to text_12 for the shown quote; with no match n ends at 13, which fails
        // the next assert with the quote as its message, and otherwise the author must be
        // author_n.
        int n = 1;
        while (n <= 12 && !quote.equals(res.getString(res.getIdentifier("text_" + n, "string", activity.getPackageName())))) {
            n++;
        }
        assertTrue(quote, n <= 12);
        assertEquals(res.getString(res.getIdentifier("author_" + n, "string", activity.getPackageName())), text(activity, R.id.tvLogoAuthor));
    }

    @Test
    public void tappingTheQuoteChangesItAndContinueOpensTheMainMenu() throws Exception {
        Activity activity = Start.launch();
        String quote = text(activity, R.id.tvLogoText);
        // Taps up to 100 times until the text differs, so the test only needs some tap to change
        // the quote.
        for (int taps = 0; taps < 100 && quote.equals(text(activity, R.id.tvLogoText)); taps++) {
            activity.findViewById(R.id.tvLogoText).performClick();
        }
        assertFalse(quote.equals(text(activity, R.id.tvLogoText)));

        activity.findViewById(R.id.flIndexContinue).performClick();
        assertEquals(GlobalCategoryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theThirdStartAsksForARating() throws Exception {
        Start.launch();
        Start.launch();
        assertNull(ShadowDialog.getLatestDialog());
        Activity activity = Start.launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.apply_button).performClick();
        assertTrue(activity.getSharedPreferences("app_rater", Context.MODE_PRIVATE).getBoolean("rated", false));
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Rating opens the store page for the app's own package through a market URI.
        assertEquals("market://details?id=com.velmeto.app", store.getDataString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void notNowCountsTheStartsAgain() throws Exception {
        Start.launch();
        Start.launch();
        Activity activity = Start.launch();
        ShadowDialog.getLatestDialog().findViewById(R.id.deny_button).performClick();

        SharedPreferences prefs = activity.getSharedPreferences("app_rater", Context.MODE_PRIVATE);
        // Not now must set start_count to 0, not remove it, since a missing key would read as the
        // -1 default; rated stays false.
        assertEquals(0, prefs.getInt("start_count", -1));
        assertFalse(prefs.getBoolean("rated", false));
    }

    @Test
    public void withNoStoreToRateInTheDialogStillCloses() throws Exception {
        // With checkActivities on, starting an activity that nothing resolves throws, so Rate
        // finds no store and the dialog must still close.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Start.launch();
        Start.launch();
        Start.launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.apply_button).performClick();
        assertFalse(dialog.isShowing());
    }
}
