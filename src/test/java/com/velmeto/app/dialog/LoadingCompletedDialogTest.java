/*
 * Checks under Robolectric that LoadingCompletedDialog opens, shows the loading_completed string
 * in its title view, and closes when its close button is clicked.
 */
package com.velmeto.app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.velmeto.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoadingCompletedDialogTest {

    @Test
    public void opensWithItsLayoutAndCloses() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        new LoadingCompletedDialog(activity).show();
        // getLatestDialog gives the last dialog shown, which here is the one that show() just
        // opened.
        Dialog dialog = ShadowDialog.getLatestDialog();

        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.loading_completed), ((TextView) dialog.findViewById(R.id.title_one)).getText().toString());
        // performClick runs the button's click listener at once, so the dialog has been dismissed
        // by the next line.
        dialog.findViewById(R.id.close_button).performClick();
        assertFalse(dialog.isShowing());
    }
}
