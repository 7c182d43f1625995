/*
 * Registers one receiver for each DataService broadcast in onCreate and unregisters both in
 * onDestroy. Each receiver is followed by a direct check of DataRepository, so data that finished
 * loading before this screen opened is still shown. The tests button opens TestsListActivity. A
 * tapped grid cell opens AudioListActivity with the cell's position as the extra "i".
 */
package com.velmeto.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import com.velmeto.app.activities.TestsListActivity;
import com.velmeto.app.adapters.CategoryAdapter;
import com.velmeto.app.audio.AudioListActivity;
import com.velmeto.app.repository.DataRepository;
import com.velmeto.app.services.DataService;
import com.velmeto.app.util.AppTypeFace;

/**
 * Main menu: an entry to all tests, and a grid of the audio categories. The entry acts once
 * DataService has loaded the tests list, and the grid fills once it has loaded the audio list.
 */
public class GlobalCategoryActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private GridView gridView;
    private Button btTests;
    private BroadcastReceiver testsListLoaded = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            btTests.setEnabled(true);
        }
    };
    private BroadcastReceiver audioListLoaded = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showAudioCategories();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_global_category);
        btTests = (Button) findViewById(R.id.btTests);
        btTests.setTypeface(AppTypeFace.getTypeFace(this, AppTypeFace.SEMIBOLD));
        btTests.setOnClickListener(this);
        gridView = (GridView) findViewById(R.id.gvCategories);
        gridView.setOnItemClickListener(this);

        // The receiver is registered before isLoaded is read: a load finishing after the check
        // still enables the button, and a load that finished earlier is caught by the check
        // itself.
        registerReceiver(testsListLoaded, new IntentFilter(DataService.BROADCAST_FINISH_S_TESTS_LIST));
        btTests.setEnabled(DataRepository.getInstance().isLoaded());

        // Same order as for the tests list: register first, then fill the grid at once if the
        // audio categories are already in the repository.
        registerReceiver(audioListLoaded, new IntentFilter(DataService.BROADCAST_FINISH_S_AUDIO_LIST));
        if (DataRepository.getInstance().getCategoriesAudio() != null) {
            showAudioCategories();
        }
    }

    /**
     * Each call builds a new adapter, so a later broadcast replaces the grid with the repository's
     * current list.
     */
    private void showAudioCategories() {
        gridView.setAdapter(new CategoryAdapter(this, DataRepository.getInstance().getCategoriesAudio()));
    }

    @Override
    protected void onDestroy() {
        // Both receivers registered in onCreate are removed here; a receiver left registered would
        // keep this destroyed activity reachable.
        unregisterReceiver(audioListLoaded);
        unregisterReceiver(testsListLoaded);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Category 0 is all tests.
        startActivity(new Intent(this, TestsListActivity.class));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, AudioListActivity.class);
        // The position indexes the list given to CategoryAdapter, which is DataRepository's
        // getCategoriesAudio, so the receiver can look the category up there.
        intent.putExtra("i", position);
        startActivity(intent);
    }
}
