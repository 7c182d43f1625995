/*
 * Handles incoming Parse pushes by reading the aps object from the com.parse.Data JSON extra. When
 * aps holds a non-empty alert, the optional t array of test ids is collected and a notification
 * showing the alert is posted. Tapping it opens IndexActivity through a built back stack, with the
 * ids attached as the test_list extra when there are any. Errors while reading the payload are
 * printed and the push is dropped.
 */
package com.velmeto.app.push;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.velmeto.app.R;
import com.velmeto.app.activities.IndexActivity;
import com.parse.ParsePushBroadcastReceiver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WisdomBroadcastReceiver extends ParsePushBroadcastReceiver {

	public static final String EXTRA_TEST_LIST = "test_list";

	@Override
	protected void onPushReceive(Context mContext, Intent intent) {
		try {
			// A missing extra or malformed JSON throws here and is caught below.
			JSONObject aps = new JSONObject(intent.getExtras().getString("com.parse.Data")).optJSONObject("aps");
			if(aps != null) {
				String message = aps.optString("alert");
				// optString gives "" for a missing alert: such a push shows nothing.
				if(!message.isEmpty()) {
					List<String> tests = new ArrayList<>();
					JSONArray testArray = aps.optJSONArray("t");
					if(testArray != null) {
						for (int i = 0; i < testArray.length(); i++) {
							String id = testArray.getString(i);
							tests.add(id);
						}
					}

					createNotification(mContext, message, tests);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void createNotification(Context context, String message,
			List<String> strings) {

		Bitmap bm = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.ic_launcher);

		// The small icon set here is replaced just below by the version check.
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				context).setSmallIcon(R.drawable.ic_notification)
				.setDefaults(NotificationCompat.DEFAULT_ALL).setLargeIcon(bm)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(message).setAutoCancel(true);

		// Before Lollipop the launcher icon serves as the small icon; from Lollipop on, the
		// dedicated notification icon does.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			mBuilder.setSmallIcon(R.drawable.ic_launcher);
		} else {
			mBuilder.setSmallIcon(R.drawable.ic_notification);
		}

		Intent resultIntent = new Intent(context, IndexActivity.class);
		if(strings.size() > 0) {
			// onPushReceive always passes an ArrayList, which this cast relies on.
			resultIntent.putExtra(WisdomBroadcastReceiver.EXTRA_TEST_LIST,
					(ArrayList<String>) strings);
		}

		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

		stackBuilder.addParentStack(IndexActivity.class);

		stackBuilder.addNextIntent(resultIntent);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
		// extras, so the latest push's ids win.
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
				PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);

		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// The fixed id 1 makes each new push replace the previous notification.
		mNotificationManager.notify(1, mBuilder.build());
	}

}
