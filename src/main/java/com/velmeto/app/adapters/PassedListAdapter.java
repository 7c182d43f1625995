/*
 * Shows one indicator dot per question for a passed test, red when Question.isPassed() is true and
 * grey otherwise. Rows are reused through convertView and find their ViewHolder in a tag map.
 * Every row reports itself as disabled, so the list only displays and takes no taps or selection.
 */
package com.velmeto.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.velmeto.app.R;
import com.velmeto.app.models.Question;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PassedListAdapter extends ArrayAdapter<Question> {
    private Context context;
    /**
     * The same list given to the ArrayAdapter superclass, so the count and the data read in
     * getView stay in step.
     */
    private List<Question> questions;

    public PassedListAdapter(Context context, List<Question> questions) {
        super(context, R.layout.question_passet_item, questions);

        this.questions = questions;
        this.context = context;
    }

    private View inflate(ViewGroup parent) {
        View v = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.question_passet_item, parent, false);

        ViewHolder viewHolder = new ViewHolder();
        viewHolder.questionPassed = (ImageView) v.findViewById(R.id.ivTestQuestionPassed);
        Map<String, Object> tagMap = new HashMap<String, Object>();
        tagMap.put("viewHolder", viewHolder);

        v.setTag(tagMap);
        return v;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflate(parent);
        }

        Map<String, Object> tagMap = (Map<String, Object>) convertView.getTag();
        ViewHolder viewHolder = (ViewHolder) tagMap.get("viewHolder");
        boolean isPassed = questions.get(position).isPassed();
        if (isPassed) {
            viewHolder.questionPassed.setImageResource(R.drawable.oval_red);
        } else {
            viewHolder.questionPassed.setImageResource(R.drawable.oval_grey);
        }

        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        // Disabling every row keeps the list from highlighting or handling clicks on any dot.
        return false;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    private static class ViewHolder {
        private ImageView questionPassed;
    }
}
