/*
 * Grid cell for one Audio: a square thumbnail, a lock icon and the upper-cased name. The
 * constructor inflates the layout and computes the square's side once; init rebinds the cell each
 * time the adapter hands it an Audio.
 */
package com.velmeto.app.audio;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velmeto.app.R;
import com.velmeto.app.audio.entity.Audio;
import com.velmeto.app.audio.player.RoundedCornersTransformation;
import com.velmeto.app.util.AppTypeFace;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;

public class AudioListItem extends RelativeLayout {
    private ImageView imageView;
    private Audio audio;
    private TextView textView;
    private AudioListActivity activity;
    private ImageView imageViewLock;
    private boolean isSubs;
    private int image_width;

    public AudioListItem(AudioListActivity context) {
        super(context);
        inflate(context, R.layout.item_audio_list, this);
        activity = context;
        imageView = (ImageView) findViewById(R.id.image_view);
        imageViewLock = (ImageView) findViewById(R.id.imageViewAudioLock);
        textView = (TextView) findViewById(R.id.text_text);
        textView.setTypeface(AppTypeFace.getTypeFace(context, AppTypeFace.SEMIBOLD));

        final DisplayMetrics displaymetrics = context.getResources().getDisplayMetrics();
        // Side length is the screen width minus three margins, halved; a 1080 px screen and a 48
        // px margin give (1080 - 144) * 0.5 = 468 px.
        image_width = displaymetrics.widthPixels - (3 * context.getResources().getDimensionPixelOffset(R.dimen.activity_vertical_margin));
        image_width = (int) (image_width * 0.5f);
    }

    public void init(Audio audio, boolean isSubscribeGoldStatus) {
        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        this.audio = audio;
        isSubs = isSubscribeGoldStatus;

        layoutParams.height =image_width;
        layoutParams.width = image_width;
        imageView.setLayoutParams(layoutParams);
        // Loads the image as a bitmap, caches the source on disk, decodes at the square size,
        // center-crops and then applies the rounded-corner transformation; the placeholder shows
        // until the load completes.
        Glide.with(activity).load(audio.getImage_url())
                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .override(image_width, image_width)
                .placeholder(R.drawable.image_placeholder2)
                .transform(new CenterCrop(activity), new RoundedCornersTransformation(activity, 20, 0))
                .into(imageView);
        // Same rule as the play check in onItemClick: free items, or gold status, hide the lock.
        if (audio.getType() == 0 || isSubs) {
            imageViewLock.setVisibility(View.GONE);
        } else {
            imageViewLock.setVisibility(View.VISIBLE);
        }
        // Multiplying by grey 210 dims every thumbnail to about 82 percent of its colour values
        // (210 / 255).
        imageView.setColorFilter(Color.rgb(210, 210, 210), PorterDuff.Mode.MULTIPLY);
        this.setEnabled(true);
        textView.setText(this.audio.getName().toUpperCase());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }
}
