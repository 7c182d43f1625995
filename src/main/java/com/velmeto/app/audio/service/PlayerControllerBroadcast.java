/*
 * Responds to the stop-player broadcast action, choosing how to stop based on what MediaManager
 * currently exposes.
 */
package com.velmeto.app.audio.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PlayerControllerBroadcast extends BroadcastReceiver {
    public PlayerControllerBroadcast() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean isMediaServiceBinded = MediaManager.getService() != null;
        String action = intent.getAction();
        // The branches are ordered. A playing service only gets stop(). A service that is
        // available but idle ends itself. With no service reference, the context stops the service
        // class directly. Any other action is ignored.
        if (action.equals("com.velmeto.app.audio.service.ACTION_STOP_AUDIOPLAYER") && isMediaServiceBinded && MediaManager.getService().isPlaying()) {
            MediaManager.getService().stop();
        } else if (action.equals("com.velmeto.app.audio.service.ACTION_STOP_AUDIOPLAYER") && isMediaServiceBinded) {
            MediaManager.getService().stopSelf();
        } else if (action.equals("com.velmeto.app.audio.service.ACTION_STOP_AUDIOPLAYER")) {
            context.stopService(new Intent(context, MediaPlayerService.class));
        }
    }
}
