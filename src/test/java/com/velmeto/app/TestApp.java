package com.velmeto.app;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.support.v4.app.Fragment;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.velmeto.app.activities.TestsListActivity;
import com.velmeto.app.services.DataService;

import org.robolectric.RuntimeEnvironment;

import contentserver.ContentServer;

/**
 * What the tests share: the app in a new process with its lists loaded from the content server,
 * the screens of TestsListActivity, and taps on a drawer.
 */
public class TestApp {

    public static Application loaded() throws Exception {
        ContentServer.start();
        Start.newProcess();
        Application app = RuntimeEnvironment.getApplication();
        DataService.startActionTestsList(app);
        DataService.startActionAudioList(app);
        Start.runStartedServices();
        return app;
    }

    public static Fragment fragment(TestsListActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.flFragmentContainer);
    }

    public static ListView testsList(TestsListActivity activity) {
        return (ListView) activity.findViewById(R.id.lvTestsByCategory);
    }

    /**
     * Taps the drawer's row of a group (child -1), or of one of its children.
     */
    public static void clickDrawer(final ExpandableListView drawer, int group, int child) {
        drawer.expandGroup(group);
        final int position = drawer.getFlatListPosition(child < 0 ? ExpandableListView.getPackedPositionForGroup(group)
                : ExpandableListView.getPackedPositionForChild(group, child));
        assertTrue(Start.waitUntil(() -> drawer.getChildAt(position) != null));
        drawer.performItemClick(drawer.getChildAt(position), position, position);
    }
}
