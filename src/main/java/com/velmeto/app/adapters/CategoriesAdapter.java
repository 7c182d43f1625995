/*
 * Supplies a three-group expandable menu: a main-menu header with no children, test categories,
 * and audio categories. Group headers are freshly inflated on every call, while child rows are
 * reused through convertView. Each child row keeps a tag map holding its ViewHolder under
 * "viewHolder" and the current category id under "id"; because getGroup, getChild and every id
 * method return null or 0, the tag map is the only place a row's category can be read.
 */
package com.velmeto.app.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velmeto.app.R;
import com.velmeto.app.audio.entity.AudioCategory;
import com.velmeto.app.models.Category;
import com.velmeto.app.util.AppTypeFace;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CategoriesAdapter extends BaseExpandableListAdapter {
    private Context context;
    private List<Category> categories;
    private List<AudioCategory> audioCategory;

    /**
     * The audio list may be null; getChildrenCount treats that as no children.
     */
    public CategoriesAdapter(Context context, List<Category> categories, List<AudioCategory> categoriesA) {

        this.categories = categories;
        this.context = context;
        this.audioCategory = categoriesA;
    }

    private static class ViewHolder {
        private TextView categoryItemName;
        private ImageView image;
    }

    /**
     * Builds a child row and its tag map; pos is not used, so every child row has the same layout.
     */
    private View inflate(ViewGroup parent, int pos) {
        View v = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.category_item, parent, false);

        ViewHolder viewHolder = new ViewHolder();
        viewHolder.categoryItemName = (TextView) v.findViewById(R.id.tvCategotyItemName);
        viewHolder.categoryItemName.setTypeface(AppTypeFace.getTypeFace(context, AppTypeFace.SEMIBOLD));
        Map<String, Object> tagMap = new HashMap<String, Object>();
        tagMap.put("viewHolder", viewHolder);

        v.setTag(tagMap);
        return v;
    }

    @Override
    public int getGroupCount() {
        // The group count is fixed at three, and group positions map to sections by number: 0 main
        // menu, 1 tests, 2 audio.
        return 3;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Example: with 7 test categories and a null audio list, groups 0, 1 and 2 report 0, 7 and
        // 0 children.
        int i = 0;
        switch (groupPosition) {
            case 0:
                i = 0;
                break;
            case 1:
                i = categories.size();
                break;
            case 2:
                if (audioCategory != null) {
                    i = audioCategory.size();
                }
                break;

        }
        return i;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View v = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.category_group_item, parent, false);
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.categoryItemName = (TextView) v.findViewById(R.id.tvCategotyItemName);
        viewHolder.categoryItemName.setTypeface(AppTypeFace.getTypeFace(context, AppTypeFace.SEMIBOLD));
        viewHolder.image = (ImageView) v.findViewById(R.id.videos_group_indicator);

        Map<String, Object> tagMap = new HashMap<String, Object>();
        tagMap.put("viewHolder", viewHolder);

        v.setTag(tagMap);
        switch (groupPosition) {
            case 0:
                viewHolder.categoryItemName.setText(context.getString(
                        R.string.menu_group_main_menu));
                // The main-menu header hides its expand indicator because that group never has
                // children.
                viewHolder.image.setVisibility(View.GONE);
                break;
            case 1:
                viewHolder.categoryItemName.setText(context.getString(
                        R.string.menu_group_tests));
                viewHolder.image.setVisibility(View.VISIBLE);
                break;
            case 2:
                viewHolder.categoryItemName.setText(context.getString(
                        R.string.menu_group_audio).toUpperCase());
                viewHolder.image.setVisibility(View.VISIBLE);
                break;
        }
        return v;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        Log.d("=====", "start ChildView");
        if (convertView == null) {
            convertView = inflate(parent, childPosition);
        }
        // Only groups 1 and 2 are bound; group 0 reports no children, so it never reaches here.
        if (groupPosition == 1) {
            Map<String, Object> tagMap = (Map<String, Object>) convertView.getTag();
            ViewHolder viewHolder = (ViewHolder) tagMap.get("viewHolder");
            tagMap.put("id", categories.get(childPosition).getId());
            viewHolder.categoryItemName.setText(categories.get(childPosition).getName().toUpperCase());
        } else if (groupPosition == 2) {
            Map<String, Object> tagMap = (Map<String, Object>) convertView.getTag();
            ViewHolder viewHolder = (ViewHolder) tagMap.get("viewHolder");
            tagMap.put("id", audioCategory.get(childPosition).getId());
            viewHolder.categoryItemName.setText(audioCategory.get(childPosition).getName().toUpperCase());
        }
        return convertView;
    }


    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
