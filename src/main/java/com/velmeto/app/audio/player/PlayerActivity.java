package com.velmeto.app.audio.player;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velmeto.app.R;
import com.velmeto.app.audio.entity.Audio;
import com.velmeto.app.audio.entity.AudioCategory;
import com.velmeto.app.audio.service.MediaListener;
import com.velmeto.app.audio.service.MediaManager;
import com.velmeto.app.audio.service.MediaPlayerService;
import com.velmeto.app.util.AppTypeFace;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;

/**
 * Plays the audio at "audio_position" of the "audio_group" category, showing its cover, name and
 * progress. Its one button plays the audio while nothing plays, and stops it while it plays:
 * playback begins from here, once the list that opened the player has left the screen and no
 * longer stops it.
 */
public class PlayerActivity extends AppCompatActivity implements MediaListener, View.OnClickListener {
    private TextView tvStatus;
    private Button btPlayer;
    private Audio audio;
    /**
     * True from the start of loading until the audio stops.
     */
    private boolean playing;
    private ProgressBar progressBar;
    private Handler handler = new Handler();
    /**
     * Moves the progress bar to the played position once a second while the audio plays.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            MediaPlayerService service = MediaManager.getService();
            if (service != null) {
                progressBar.setProgress(service.getCurrentPosition());
            }
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        AudioCategory category = (AudioCategory) getIntent().getSerializableExtra("audio_group");
        audio = category.getAudioList().get(getIntent().getIntExtra("audio_position", 0));

        Glide.with(this).load(audio.getImage_url()).asBitmap()
                .placeholder(R.drawable.image_placeholder2)
                .transform(new CenterCrop(this), new RoundedCornersTransformation(this, 20, 0))
                .into((ImageView) findViewById(R.id.ivPlayerCover));
        TextView tvName = (TextView) findViewById(R.id.tvPlayerName);
        tvName.setTypeface(AppTypeFace.getTypeFace(this, AppTypeFace.SEMIBOLD));
        tvName.setText(audio.getName().toUpperCase());
        tvStatus = (TextView) findViewById(R.id.tvPlayerStatus);
        progressBar = (ProgressBar) findViewById(R.id.pbPlayer);
        btPlayer = (Button) findViewById(R.id.btPlayerStop);
        btPlayer.setOnClickListener(this);
    }

    @Override
    public void onMediaLoading() {
        playing = true;
        btPlayer.setText(R.string.stop);
        tvStatus.setText(R.string.loading);
    }

    @Override
    public void onMediaStarted(int audio_id, int max) {
        tvStatus.setText(R.string.playing);
        progressBar.setMax(max);
        handler.post(progressUpdater);
    }

    @Override
    public void onMediaStopped() {
        playing = false;
        btPlayer.setText(R.string.play);
        handler.removeCallbacks(progressUpdater);
        tvStatus.setText(R.string.stopped);
        progressBar.setProgress(0);
    }

    @Override
    public void onClick(View v) {
        if (playing) {
            MediaManager.staticStop(this);
        } else {
            MediaManager.play(this, audio, this);
        }
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(progressUpdater);
        super.onDestroy();
    }
}
