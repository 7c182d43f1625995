/*
 * Runs a test one question at a time: a TestManager built for the repository's current test
 * supplies each question's text and answers, and a header shows a count of N from total. A row of
 * rings tracks progress. The next button has TestManager validate the chosen answer and advance,
 * then either redraws the next question and marks its ring or, after the last question, hands over
 * to the activity's result-processing screen. The static Q_NUM holds the index of the ring to mark
 * red; all instances share it, and it is reset on attach and when the test is passed. A long
 * question is shown ellipsized and can be tapped open in a second text view.
 */
package com.velmeto.app.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Layout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velmeto.app.R;
import com.velmeto.app.activities.TestsListActivity;
import com.velmeto.app.adapters.AnswerAdapter;
import com.velmeto.app.logic.TestManager;
import com.velmeto.app.models.Question;
import com.velmeto.app.repository.DataRepository;
import com.velmeto.app.util.AppTypeFace;

public class TestFragment extends Fragment implements View.OnClickListener {
	private TextView headerText;
	private AnswerAdapter answerAdapter;

	private TextView tvQuestion;
	/**
	 * full question
	 */
	private TextView tvFullQuestion;


	/**
	 * Built when the fragment object is created, so the repository's current test must already be
	 * set before construction.
	 */
	private TestManager testManager = TestManager.newInstance(DataRepository.getInstance()
			.getCurrentTest());
	/**
	 * Passed on to AnswerAdapter; stays -1 when never set.
	 */
	private int idTestParameter = -1;

	public void setIdTestParameter(int idTestParameter) {
		this.idTestParameter = idTestParameter;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Actionbar realization
		View headerView = activity.findViewById(R.id.llHeader);
		// The header text view belongs to the activity's layout, and renderQuestion writes the
		// question counter into it.
		headerText = (TextView) activity.findViewById(R.id.tvActionBarTitle);
		headerText.setTypeface(AppTypeFace.getTypeFace(activity, AppTypeFace.REGULAR));
		headerView.setVisibility(View.VISIBLE);
		ImageView ivAction = (ImageView) activity.findViewById(R.id.ivActionBarLogo);
		ivAction.setVisibility(View.INVISIBLE);

		// Ring marking restarts at the first question on every attach.
		Q_NUM = 0;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * getLayout is only non-null after layout, hence the global layout listener, which removes
	 * itself once it has read the question's layout. Only an ellipsis on the last line counts as
	 * truncation. When the text fits, the expanded view is cleared and hidden.
	 */
	private void checkEllipsis() {
		final ViewTreeObserver vto = tvQuestion.getViewTreeObserver();
		if (vto != null)
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					Layout layout = tvQuestion.getLayout();
					if (layout != null) {
						tvQuestion.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						int lines = layout.getLineCount();
						if (lines > 0) {
							int ellipsisCount = layout.getEllipsisCount(lines - 1);
							isEllipsized = ellipsisCount > 0;
							if (isEllipsized) {
								imageView5.setVisibility(View.VISIBLE);
							} else {
								imageView5.setVisibility(View.INVISIBLE);
								tvFullQuestion.setText("");
								tvFullQuestion.setVisibility(View.GONE);
							}
						}
					}
				}
			});
	}

	private void renderQuestion() {
		Question question = testManager.getCurrentQuestion();
		answerAdapter.refresh(question);
		tvQuestion.setText(question.getQuestion());
		// Example: with the current index at 2 in a test of 10 questions, the header reads the
		// question string, 3, the from string and 10.
		String headerTextStr = getActivity().getString(R.string.question) + " "
				+ (testManager.getCurrentQuestionIndex() + 1) + " "
				+ getActivity().getString(R.string._from) + " " + testManager.getQuestions().size();
		headerText.setText(headerTextStr);
		renderTestsPassed();
		checkEllipsis();
	}

	private void renderTestsPassed() {
	}

	/**
	 * Moves the red mark one ring forward while earlier rings keep their red background, so passed
	 * questions stay marked. Past the last ring getChildAt returns null, and the resulting
	 * NullPointerException is caught and logged.
	 */
	private void renderTestsPassedNew() {

		try {
			Q_NUM++;
			llPassedAnswer.getChildAt(Q_NUM).setBackgroundResource(R.drawable.oval_red);
		} catch (NullPointerException ex) {
			ex.printStackTrace();
		}

	}

	boolean isEllipsized = false;
	ImageView imageView5;
	private LinearLayout llPassedAnswer;
	static int Q_NUM = 0;
	/**
	 * Number of rings built in onCreateView, equal to the question count at that time.
	 */
	static int Q_COUNT = 0;
	View fragmentViewMain;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fragmentViewMain = inflater.inflate(R.layout.test_fragment, container, false);

		tvQuestion = (TextView) fragmentViewMain.findViewById(R.id.tvTestQuestion);
		tvQuestion.setTypeface(AppTypeFace.getTypeFace(getActivity(), AppTypeFace.SEMIBOLD));
		tvQuestion.setOnClickListener(this);
		tvFullQuestion = (TextView) fragmentViewMain.findViewById(R.id.tvTestFullQuestion);
		tvFullQuestion.setTypeface(AppTypeFace.getTypeFace(getActivity(), AppTypeFace.SEMIBOLD));
		tvFullQuestion.setOnClickListener(this);
		imageView5 = (ImageView) fragmentViewMain.findViewById(R.id.imageView5);


		final Button btnTestNext = (Button) fragmentViewMain.findViewById(R.id.btnTestNext);
		btnTestNext.setOnClickListener(this);
		btnTestNext.setTypeface(AppTypeFace.getTypeFace(getActivity(), AppTypeFace.SEMIBOLD));

		llPassedAnswer = (LinearLayout) fragmentViewMain.findViewById(R.id.gvTestQuestionsPassed);
		Q_COUNT = testManager.getQuestions().size();
		// Adds one grey ring per question, with 5-pixel margins, in order, so child i stands for
		// question i.
		for (int i = 0; i < Q_COUNT; i++) {
			ImageView imageView = new ImageView(getActivity());
			imageView.setBackgroundResource(R.drawable.ring_grey);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams
					(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(5, 5, 5, 5);
			imageView.setLayoutParams(layoutParams);
			llPassedAnswer.addView(imageView);
		}
		//первый вопрос красный
		try {

			// Marks ring Q_NUM, which is 0 after onAttach; with no questions the child is null and
			// the exception is caught.
			llPassedAnswer.getChildAt(Q_NUM).setBackgroundResource(R.drawable.oval_red);
		} catch (NullPointerException ex) {
			ex.printStackTrace();
		}


		// The adapter must exist before renderQuestion, which refreshes it with the current
		// question.
		answerAdapter = new AnswerAdapter(getActivity(), fragmentViewMain,
				testManager.getCurrentQuestionIndex(), idTestParameter);

		renderQuestion();
		return fragmentViewMain;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tvTestQuestion:
				// The full text opens only when checkEllipsis found the last line cut off.
				if (isEllipsized) {
					tvFullQuestion.setVisibility(View.VISIBLE);
					tvFullQuestion.setText(testManager.getCurrentQuestion().getQuestion());
				}
				break;
			case R.id.tvTestFullQuestion:
				tvFullQuestion.setText("");
				tvFullQuestion.setVisibility(View.GONE);
				break;
			case R.id.btnTestNext:
				// The expanded text is cleared first, so it never carries over to the next
				// question. A click after the test is passed does nothing, and an invalid answer
				// only shows a toast and stays on the question.
				tvFullQuestion.setText("");
				tvFullQuestion.setVisibility(View.GONE);
				if (!testManager.isTestPassed()) {
					if (testManager.validAnswer()) {
						testManager.toNextQuestion();
						// The test counts as passed once advancing moves beyond the last question;
						// Q_NUM is reset before switching to the result screen.
						if (testManager.isTestPassed()) {
							Q_NUM = 0;
							renderTestsPassed();
							((TestsListActivity) getActivity()).initResultProcessingFragment();
						} else {
							renderTestsPassedNew();
							renderQuestion();
						}
					} else {
						Toast.makeText(getActivity(), R.string.select_answer, Toast.LENGTH_LONG).show();
					}
				}
				break;
			default:
				break;
		}
	}
}
