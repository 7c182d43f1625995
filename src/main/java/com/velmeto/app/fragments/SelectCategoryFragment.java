/*
 * Lists every test held by DataRepository and opens a test's description when its row is tapped.
 * Each onResume builds a new TestsByCategoryAdapter over the repository's tests and scrolls to the
 * position last given to setListPositionShow. A tap reads the test id from the row's tag, shows a
 * spinner, disables the list and parses that test's detail file with TestJsonParser. On success
 * the parsed test becomes the current one and TestsListActivity opens the description screen; on
 * an error a toast is shown.
 */
package com.velmeto.app.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velmeto.app.R;
import com.velmeto.app.activities.TestsListActivity;
import com.velmeto.app.adapters.TestsByCategoryAdapter;
import com.velmeto.app.async.function.Function;
import com.velmeto.app.json.TestJsonParser;
import com.velmeto.app.models.Test;
import com.velmeto.app.repository.DataRepository;
import com.velmeto.app.util.FileNameContainer;

import java.util.List;
import java.util.Map;

public class SelectCategoryFragment extends Fragment implements AdapterView.OnItemClickListener{

    private ListView listView;

    private ProgressBar pbLoadDetail;
    /**
     * Row to scroll to, where 0 shows the top; it is applied on every onResume, so a value set
     * through setListPositionShow takes effect at the next resume.
     */
    private int startPosition = 0;

    TestJsonParser testJsonParser = null;

    public void setListPositionShow(int value) {
        startPosition = value;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new adapter each time picks up changes made elsewhere to the shared list, such as the
        // read flags set by ResultFragment.
        List<Test> tests = DataRepository.getInstance().getTests();
        final TestsByCategoryAdapter adapter = new TestsByCategoryAdapter(getActivity(), tests);
        listView.setAdapter(adapter);
        listView.setSelection(startPosition);
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("Fragment manager", "SelectCategoryFragment action onCreateView()");
        View fragmentView = inflater.inflate(R.layout.select_category_fragment, container, false);

        listView = (ListView) fragmentView.findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
        pbLoadDetail = (ProgressBar)fragmentView.findViewById(R.id.progressBar);
        TextView headerText = (TextView)getActivity().findViewById(R.id.tvActionBarTitle);
        ImageView headerLogo = (ImageView)getActivity().findViewById(R.id.ivActionBarLogo);
        // On this screen the header shows the all-tests title in place of the logo.
        headerLogo.setVisibility(View.INVISIBLE);
        headerText.setText(getResources().getString(R.string.all_tests));

        return fragmentView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        getActivity().findViewById(R.id.llHeader).setVisibility(View.VISIBLE);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
        if (testJsonParser == null) {
            // The row's tag must be a Map that holds an Integer under "id"; any other tag makes
            // this cast throw.
            final int idTest = (Integer) ((Map) view.getTag()).get("id");
            pbLoadDetail.setVisibility(View.VISIBLE);
            // Disabling the list blocks further taps until the parser answers; the success path
            // leaves it disabled because the activity then switches to the description screen.
            listView.setEnabled(false);
            new TestJsonParser(getActivity())
                    .onSuccess(new Function<Test>() {
                        @Override
                        public void perform(Test test) {
                            // A fragment left meanwhile does nothing.
                            if (getActivity() == null)
                                return;
                            pbLoadDetail.setVisibility(View.GONE);
                            testJsonParser = null;
                            // The parsed test is stored as current before the activity switches
                            // screens, and the activity gets both the test id and the tapped row
                            // position.
                            DataRepository.getInstance().setCurrentTest(test);
                            ((TestsListActivity) getActivity()).initTestDescriptionFragment(idTest, position);
                        }
                    }).onError(new Function<Void>() {
                        @Override
                        public void perform(Void parameter) {
                            if (getActivity() == null)
                                return;
                            pbLoadDetail.setVisibility(View.GONE);
                            testJsonParser = null;
                            // On a parse failure the user stays on this screen, which takes taps
                            // again, and a toast is shown.
                            listView.setEnabled(true);
                            Toast.makeText(getActivity(), R.string.parse_error, Toast.LENGTH_LONG).show();
                        }
                    })
                    .execute(FileNameContainer.getTestDetail(idTest));
        }
    }
}
