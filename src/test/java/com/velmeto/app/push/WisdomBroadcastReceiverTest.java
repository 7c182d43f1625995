/*
 * Sends the Parse push broadcast with a given payload, runs the main looper so the receiver
 * handles it, and reads back the notification posted with id 1. The first test then follows that
 * notification's intent through IndexActivity to TestsListActivity. It checks that the tests named
 * in the push end up in the app_rater preferences. The second test checks that a payload that is
 * not JSON posts nothing.
 */
package com.velmeto.app.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.velmeto.app.Start;
import com.velmeto.app.TestApp;
import com.velmeto.app.activities.IndexActivity;
import com.velmeto.app.activities.TestsListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WisdomBroadcastReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Delivers a push as Parse would.
     */
    private Notification push(String data) {
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").putExtra("com.parse.Data", data));
        // Idling the main looper delivers the queued broadcast; without it the notification would
        // not have been posted yet.
        shadowOf(Looper.getMainLooper()).idle();
        // getNotification returns null when nothing was posted with id 1, and the second test
        // relies on that.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    /**
     * After a normal start, the notification opens the splash, which goes on by itself to the load
     * screen, which loads the push's tests.
     */
    @Test
    public void aPushPostsANotificationWhoseSplashLoadsItsTests() throws Exception {
        TestApp.loaded();
        Notification notification = push("{\"aps\":{\"alert\":\"New tests\",\"t\":[\"1\",\"2\"]}}");

        assertEquals("Velmeto", shadowOf(notification).getContentTitle().toString());
        assertEquals("New tests", shadowOf(notification).getContentText().toString());
        Intent[] opens = shadowOf(notification.contentIntent).getSavedIntents();
        // The last saved intent is the one the PendingIntent puts on top, which is the activity
        // the user lands on.
        Intent open = opens[opens.length - 1];
        assertEquals(IndexActivity.class.getName(), open.getComponent().getClassName());
        // The push's "t" array is expected to arrive as the test_list extra.
        assertEquals(Arrays.asList("1", "2"), open.getSerializableExtra("test_list"));

        final Activity splash = Robolectric.buildActivity(IndexActivity.class, open).setup().get();
        // The splash starts the next activity by itself, so the test waits for that start instead
        // of triggering it.
        assertTrue(Start.waitUntil(() -> shadowOf(splash).peekNextStartedActivity() != null));
        Intent load = shadowOf(splash).getNextStartedActivity();
        assertEquals(TestsListActivity.class.getName(), load.getComponent().getClassName());
        final Activity loadScreen = Robolectric.buildActivity(TestsListActivity.class, load).setup().get();
        assertTrue(Start.waitUntil(() -> shadowOf(loadScreen).peekNextStartedActivity() != null));
        SharedPreferences loaded = app.getSharedPreferences("app_rater", Context.MODE_PRIVATE);
        // Tests 1 and 2 from the push are stored under their ids with the expected values 1 and 2.
        assertEquals(1, loaded.getInt("1", 0));
        assertEquals(2, loaded.getInt("2", 0));
        // Test 3 is not in the push, so it gets no entry.
        assertFalse(loaded.contains("3"));
    }

    @Test
    public void aPayloadThatIsNotJsonPostsNothing() {
        // The plain text "New tests" is not JSON, so no notification with id 1 exists.
        assertNull(push("New tests"));
    }
}
