package com.velmeto.app.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.velmeto.app.activities.IndexActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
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
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    @Test
    public void aPushPostsANotificationThatOpensTheSplashWithItsTests() {
        Notification notification = push("{\"aps\":{\"alert\":\"New tests\",\"t\":[\"1\",\"2\"]}}");

        assertEquals("Velmeto", shadowOf(notification).getContentTitle().toString());
        assertEquals("New tests", shadowOf(notification).getContentText().toString());
        Intent[] opens = shadowOf(notification.contentIntent).getSavedIntents();
        Intent open = opens[opens.length - 1];
        assertEquals(IndexActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(Arrays.asList("1", "2"), open.getSerializableExtra("test_list"));
    }

    @Test
    public void aPayloadThatIsNotJsonPostsNothing() {
        assertNull(push("New tests"));
    }
}
