package com.velmeto.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.velmeto.app.http.Client;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public class AppWisdom extends Application {

    private static AppWisdom instance;

    /**
     * The analytics trackers the app uses, one per name.
     */
    public enum TrackerName {
        APP_TRACKER
    }

    private HashMap<TrackerName, Tracker> trackers = new HashMap<>();

    public static AppWisdom getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public synchronized Tracker getTracker(TrackerName trackerId) {
        if (!trackers.containsKey(trackerId)) {
            trackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker(trackerId.name()));
        }
        return trackers.get(trackerId);
    }

    /**
     * Downloads the archives of the given tests off the main thread, and records each loaded id in
     * the "app_rater" preferences under its id, as the load screen does.
     */
    public void loadImages(final List<Integer> testIds) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences prefs = getSharedPreferences("app_rater", Context.MODE_PRIVATE);
                for (Integer id : testIds) {
                    try {
                        if (Client.getInstance(AppWisdom.this).getArchive(id)) {
                            prefs.edit().putInt("" + id, id).apply();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }
}
