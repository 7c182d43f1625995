package com.velmeto.app;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.support.v4.app.Fragment;
import android.widget.ExpandableListView;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.sun.net.httpserver.HttpServer;
import com.velmeto.app.activities.TestsListActivity;
import com.velmeto.app.services.DataService;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;

import contentserver.ContentServer;

/**
 * What the tests share: the app in a new process with its lists loaded from the content server,
 * the screens of TestsListActivity, taps on a drawer, leaving a screen, and a failing server.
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
     * Taps the row of test id in a list of tests.
     */
    public static void tapTest(ListView list, int id) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((Map) list.getChildAt(i).getTag()).get("id").equals(id)) {
                list.performItemClick(list.getChildAt(i), i, i);
                return;
            }
        }
        throw new AssertionError("no test " + id);
    }

    /**
     * Taps the drawer's row of a group (child -1), or of one of its children.
     */
    public static void clickDrawer(final ExpandableListView drawer, int group, int child) {
        drawer.expandGroup(group);
        final int position = drawer.getFlatListPosition(child < 0 ? ExpandableListView.getPackedPositionForGroup(group)
                : ExpandableListView.getPackedPositionForChild(group, child));
        assertTrue(Start.waitUntil(() -> drawer.getChildAt(position) != null && !drawer.isLayoutRequested()));
        drawer.performItemClick(drawer.getChildAt(position), position, position);
    }

    /**
     * The user leaves the screen: it is paused, stopped and destroyed at once, as Android may do,
     * and then the main looper runs for a second, for what the screen had started.
     */
    public static void leave(Activity activity) {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnStop(activity);
        instrumentation.callActivityOnDestroy(activity);
        Start.waitUntil(() -> false, 1000);
    }

    /**
     * In place of the content server, one that answers the check with a newer date and breaks off
     * every other answer before its body; stop it, then start the content server again.
     */
    public static HttpServer onlyTheCheck() throws IOException {
        ContentServer.stop();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", ContentServer.PORT), 0);
        server.createContext("/", exchange -> {
            byte[] body = "{\"updated\": 1999999999}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            if (exchange.getRequestURI().getPath().endsWith("/check")) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        return server;
    }
}
