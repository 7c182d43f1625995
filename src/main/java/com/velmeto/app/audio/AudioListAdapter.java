/*
 * Feeds one category's Audio list to a grid as AudioListItem cells. Gold status is read once in
 * the constructor and passed to every cell, so a change takes effect only when a new adapter is
 * built, as happens each time the pager creates a page.
 */
package com.velmeto.app.audio;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.velmeto.app.audio.entity.Audio;
import com.velmeto.app.repository.DataRepository;

import java.util.List;

public class AudioListAdapter extends BaseAdapter {
    private List<Audio> list;
    boolean isSubs;
    private AudioListActivity context;

    public AudioListAdapter(AudioListActivity context, List<Audio> list) {
        this.context = context;
        this.list = list;
        isSubs = DataRepository.getInstance().isSubscribeGoldStatus();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Audio getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // Reuses the recycled view only when it is an AudioListItem; anything else is replaced by
        // a new cell.
        if (view == null || !(view instanceof AudioListItem))
            view = new AudioListItem(context);
        Audio audio = list.get(position);
        ((AudioListItem) view).init(audio, isSubs);
        view.setEnabled(false);
        return view;
    }
}
