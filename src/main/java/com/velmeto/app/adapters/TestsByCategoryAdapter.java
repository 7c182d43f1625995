/*
 * Renders a category's tests as alternating grey and white rows with a title, a Glide-loaded
 * preview, a lock mark and a read badge. Each row's tag is a map holding its TestItemHolder under
 * "holder" and the current test id under "id", so code that handles a tapped row can read the id
 * from the tag. The subscription status is read once in the constructor, so a change in status
 * shows only in a newly created adapter.
 */
package com.velmeto.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velmeto.app.R;
import com.velmeto.app.models.Test;
import com.velmeto.app.repository.DataRepository;
import com.velmeto.app.util.AppTypeFace;
import com.bumptech.glide.Glide;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TestsByCategoryAdapter extends ArrayAdapter<Test> {
    private Context context;
    private LayoutInflater inflater;
    private List<Test> tests;
    private boolean isSubs;

    public TestsByCategoryAdapter(Context context, List<Test> tests) {
        super(context, R.layout.tests_by_category_item, tests);
        this.tests = tests;
        this.context = context;
        isSubs = DataRepository.getInstance().isSubscribeGoldStatus();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private static class TestItemHolder {
        private TextView testItemName;
        private ImageView imageView;
        private ImageView ivIsRead;
        private ImageView ivIsLock;

        public TestItemHolder(View root) {
            testItemName = (TextView) root.findViewById(R.id.tvTestItemName);
            testItemName.setTypeface(AppTypeFace.getTypeFace(root.getContext(), AppTypeFace.REGULAR));
            imageView = (ImageView) root.findViewById(R.id.imageView);
            ivIsRead = (ImageView) root.findViewById(R.id.imageView2);
            ivIsLock = (ImageView) root.findViewById(R.id.imageViewLock);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Map<String, Object> tagMap;
        TestItemHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.tests_by_category_item, parent, false);
            holder = new TestItemHolder(convertView);
            // A capacity of 2 matches the two entries stored: "holder" and "id".
            tagMap = new HashMap<String, Object>(2);

            tagMap.put("holder", holder);
            convertView.setTag(tagMap);
        } else {
            tagMap = (Map<String, Object>) convertView.getTag();
            holder = (TestItemHolder) tagMap.get("holder");
        }

        // "id" is rewritten on every bind because a recycled row may have shown another test.
        tagMap.put("id", tests.get(position).getId());
        holder.testItemName.setText(tests.get(position).getTitle());

        // Paid tests (type "1") show a lock unless the user is subscribed
        int vis = View.GONE;
        // A null type is treated as a free test, with no lock.
        if (tests.get(position).getType() != null && tests.get(position).getType().equals("1")) {
            if (!isSubs) vis = View.VISIBLE;
        }
        holder.ivIsLock.setVisibility(vis);

        String uriPicture = tests.get(position).getPreview_url();

        Glide.with(context).load(uriPicture).into(holder.imageView);
        // Unread tests keep the badge's space but hide it; read tests get a language-specific
        // badge image chosen from the lang string resource.
        if (!tests.get(position).isRead){
            holder.ivIsRead.setVisibility(View.INVISIBLE);
        } else {
            if (context.getString(R.string.lang).equals("en")) {
                holder.ivIsRead.setImageResource(R.drawable.full_en);
            } else {
                holder.ivIsRead.setImageResource(R.drawable.full);
            }
            holder.ivIsRead.setVisibility(View.VISIBLE);
        }
        // Backgrounds are reset on every bind so recycled rows keep the alternation, for example
        // position 2 is grey and position 3 is white.
        if(position%2==0) {
            convertView.setBackgroundResource(R.drawable.lv_item_gray_pressed);
        } else {
            convertView.setBackgroundResource(R.drawable.lv_item_white_pressed);
        }
        return convertView;
    }

}
