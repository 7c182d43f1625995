/*
 * Lists the tests of one category, or all tests when the category id equals AppF.ALL_TESTS_INDEX.
 * A tap fetches that test's details, then asks TestsListActivity to open its description screen.
 * The category id and start position are set through setters before the fragment is attached.
 * onAttach uses the id for the header title, and onResume builds the list and scrolls to the saved
 * position.
 */
package com.velmeto.app.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import com.velmeto.app.util.AppF;
import com.velmeto.app.util.AppTypeFace;
import com.velmeto.app.util.FileNameContainer;

import java.util.List;
import java.util.Map;

public class TestsByCategoryFragment extends Fragment implements AdapterView.OnItemClickListener {

	private ListView listView;
	List<Test> tests;

	private ProgressBar pbLoadDetail;

	/**
	 * With -1, onResume sets no adapter and the list stays empty.
	 */
	private int idCategoryParameter = -1;
	/**
	 * Row that onResume scrolls to after rebuilding the adapter.
	 */
	private int startPosition = 0;

	public void setIdCategoryParameter(int idCategoryParameter) {
		this.idCategoryParameter = idCategoryParameter;
	}

	public void setListPositionShow(int value) {
		startPosition = value;
	}

	@Override
	public void onResume() {
		super.onResume();

		if (idCategoryParameter != -1) {
			if (idCategoryParameter == AppF.ALL_TESTS_INDEX) {
				// The list is rebuilt on every resume, so changes in the repository appear when
				// the screen returns.
				tests = DataRepository.getInstance().getTests();
			} else {
				tests = DataRepository.getInstance().getTestsByCategoryId(idCategoryParameter);
			}
			TestsByCategoryAdapter adapter = new TestsByCategoryAdapter(getActivity(), tests);
			listView.setAdapter(adapter);
			listView.setSelection(startPosition);
			adapter.notifyDataSetChanged();
		}
	}


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Shows the shared header that TestDescriptionFragment hides, titled with the category's
		// name; getCategoryById gets the id set before attaching.
		getActivity().findViewById(R.id.llHeader).setVisibility(View.VISIBLE);
		TextView headerText = (TextView) activity.findViewById(R.id.tvActionBarTitle);
		ImageView ivAction = (ImageView) activity.findViewById(R.id.ivActionBarLogo);
		ivAction.setVisibility(View.INVISIBLE);

		headerText.setTypeface(AppTypeFace.getTypeFace(activity, AppTypeFace.REGULAR));
		headerText.setText(DataRepository.getInstance().getCategoryById(idCategoryParameter)
				.getName());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.tests_by_category_fragment,
				container,
				false);

		listView = (ListView) fragmentView.findViewById(R.id.lvTestsByCategory);
		listView.setOnItemClickListener(this);

		pbLoadDetail = (ProgressBar) fragmentView.findViewById(R.id.pbLoadDetail);
		return fragmentView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		// Each row view's tag must be a Map whose "id" entry is an Integer, since a missing entry
		// fails on unboxing. On success the position is forwarded along with the id.
		final int idTest = (Integer) ((Map) view.getTag()).get("id");
		pbLoadDetail.setVisibility(View.VISIBLE);

		// The spinner stays visible until one of the two callbacks runs. On success the test
		// becomes the repository's current test before the description screen opens, because that
		// screen and TestFragment read it from there. A fragment left meanwhile does nothing.
		new TestJsonParser(getActivity()).onSuccess(new Function<Test>() {
			@Override
			public void perform(Test test) {
				if (getActivity() == null)
					return;
				pbLoadDetail.setVisibility(View.GONE);
				DataRepository.getInstance().setCurrentTest(test);
				((TestsListActivity) getActivity()).initTestDescriptionFragment(idTest, position);
			}
		})
		.onError(new Function<Void>() {
			@Override
			public void perform(Void parameter) {
				if (getActivity() == null)
					return;
				pbLoadDetail.setVisibility(View.GONE);
				Toast.makeText(getActivity(), R.string.parse_error, Toast.LENGTH_LONG).show();
			}
		})
		.execute(FileNameContainer.getTestDetail(idTest));
	}

}
