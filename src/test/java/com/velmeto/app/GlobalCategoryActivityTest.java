package com.velmeto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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

    @Test
    public void mainMenuOpensTheTestsAndEachAudioCategory() throws Exception {
        ContentServer.start();
        Start.newProcess();
        final GlobalCategoryActivity activity = Robolectric.setupActivity(GlobalCategoryActivity.class);
        final GridView grid = (GridView) activity.findViewById(R.id.gvCategories);
        assertEquals(null, grid.getAdapter());

        DataService.startActionAudioList(activity);
        Start.runStartedServices();
        assertTrue(Start.waitUntil(() -> grid.getChildCount() == 2));
        assertEquals("SLEEP", ((TextView) grid.getChildAt(1).findViewById(R.id.txtItem)).getText().toString());

        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent audio = shadowOf(activity).getNextStartedActivity();
        assertEquals(AudioListActivity.class.getName(), audio.getComponent().getClassName());
        assertEquals(1, audio.getIntExtra("i", -1));

        activity.findViewById(R.id.btTests).performClick();
        assertEquals(TestsListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
