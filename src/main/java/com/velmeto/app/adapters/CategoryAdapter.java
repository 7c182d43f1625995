/*
 * Lists audio categories as rows with an uppercased name and a rounded, darkened picture. Rows are
 * reused through convertView with a ViewHolder kept in the view's tag. The name language is picked
 * once in the constructor from the lang string resource.
 */
package com.velmeto.app.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velmeto.app.R;
import com.velmeto.app.audio.entity.AudioCategory;
import com.velmeto.app.audio.player.RoundedCornersTransformation;
import com.velmeto.app.repository.DataRepository;
import com.velmeto.app.util.AppTypeFace;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;

import java.util.List;

public class CategoryAdapter extends BaseAdapter {

    private Context mContext;
    private boolean enLang;

    List<AudioCategory> audioList;

    public CategoryAdapter(Context c, List<AudioCategory> list) {
        mContext = c;
        audioList = list;

        Resources res = mContext.getResources();
        String lang = res.getString(R.string.lang);
        // Any lang value other than "en" selects the Russian name.
        enLang = lang.equals("en");
    }


    public AudioCategory getItem(int i) {
        return audioList.get(i);
    }

    /**
     * The position doubles as the id, so ids are not stable if the list changes.
     */
    public long getItemId(int i) {
        return i;
    }

    public int getCount() {
        return audioList.size();
    }

    public View getView(int i, View convertView, ViewGroup parent) {

        View view = convertView;
        ViewHolder holder;

        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.item_category, parent, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        String s = enLang ? getItem(i).getName_en() : getItem(i).getName_ru();
        holder.txtItem.setText(s.toUpperCase());

        Glide.with(mContext)
                .load(DataRepository.getInstance().getCategoriesAudio().get(i).getImage_url())
                .asBitmap()
                .transform(new CenterCrop(mContext), new RoundedCornersTransformation(mContext, 20, 0))
                .into(holder.imgItem);

        return view;
    }

    public class ViewHolder {
        TextView txtItem;
        ImageView imgItem;

        public ViewHolder(View item) {
            txtItem = (TextView) item.findViewById(R.id.txtItem);
            txtItem.setTypeface(AppTypeFace.getTypeFace(item.getContext(), AppTypeFace.SEMIBOLD));
            imgItem = (ImageView) item.findViewById(R.id.imgItem);
            // Multiplying by grey 210 darkens the picture to about 82 percent of its brightness,
            // which keeps the light name text readable.
            imgItem.setColorFilter(Color.rgb(210, 210, 210), PorterDuff.Mode.MULTIPLY);
        }
    }
}
