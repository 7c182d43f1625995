/*
 * Reads the stored test list JSON from the app's external files directory and turns each entry
 * into a Test. It keeps only entries whose lang matches R.string.lang and whose id has a non-zero
 * int in the app_rater preferences, then sorts them newest first by timestamp. The result goes to
 * successFunction on the UI thread. Any failure while parsing, including a missing or unreadable
 * file, ends in errorFunction with null instead. Either callback is skipped when unset.
 */
package com.velmeto.app.json;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.velmeto.app.R;
import com.velmeto.app.models.Category;
import com.velmeto.app.models.Test;
import com.velmeto.app.repository.DataRepository;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TestsListJsonParser extends
		AbstractParser<String, List<Test>, TestsListJsonParser> {

	/**
	 * Held for file access, resources, preferences and posting results back to the UI thread.
	 */
	private Activity activity;

	public TestsListJsonParser(Activity activity) {
		super(activity);
		this.activity = activity;
	}

	@Override
	protected Runnable taskToExecute(String param) {
		return new Runnable() {
			@Override
			public void run() {
				// Only the first line of tests_list.txt, where DataService stores the list, is
				// read, so the whole JSON must sit on one line. A read failure is swallowed;
				// parsing below then throws and errorFunction is called.
				String json = "";
				try (BufferedReader br = new BufferedReader(
							new InputStreamReader(
									new FileInputStream(new File(activity.getExternalFilesDir(null), "tests_list.txt"))))) {
					json = br.readLine();
				} catch (IOException e) {
				}

				final List<Test> tests = new ArrayList<Test>();
				try {
					JSONObject jSonObject = new JSONObject(json);
					String url_prefix = jSonObject.getString("URL_PREFIX");
					JSONArray jsonArray = jSonObject.getJSONArray("tests");
					SharedPreferences prefs = activity.getSharedPreferences(
							"app_rater", Context.MODE_PRIVATE);
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						Test test = new Test();
						test.setId(jsonObject.getInt("id"));
						// Image and icon paths are relative: a non-empty value gets URL_PREFIX put
						// in front, while a missing key or an empty string leaves the URL null;
						// with prefix "img/" and image "a.png" the URL becomes "img/a.png".
						test.setTitle_url(jsonObject.has("image") ? jsonObject.getString("image").equals("") ? null : url_prefix + jsonObject.getString("image") : null);
						test.setPreview_url(jsonObject.has("icon") ? jsonObject.getString("icon").equals("") ? null : url_prefix + jsonObject.getString("icon") : null);
						// Read state is looked up per test in the readingtest preferences kept by
						// DataRepository.
						test.isRead = DataRepository.getInstance().isReadTest(activity, test.getId());
						// Only the category id is filled in; the rest of this Category keeps its
						// defaults.
						test.setCategory(new Category());
						test.getCategory().setId(jsonObject.getInt("categoryId"));
						test.setTimestamp(jsonObject.getInt("timestamp"));
						test.setTitle(jsonObject.getString("title"));

						// only tests in the app's language that have a non-zero entry in the app_rater prefs are listed
						if(activity.getResources().getString(R.string.lang).equals(jsonObject.getString("lang"))) {
							// The preference key is the id as text, so id 42 is looked up under
							// "42"; a missing key reads as 0 and drops the test.
							if(prefs.getInt("" + jsonObject.getInt("id"), 0) != 0) {
								tests.add(test);
							}
						}
					}
					Collections.sort(tests, new Comparator<Test>() {
						@Override
						public int compare(Test lhs, Test rhs) {
							// Comparing rhs to lhs reverses the natural order, so larger
							// timestamps, the newer tests, come first.
							return rhs.getTimestamp().compareTo(lhs.getTimestamp());
						}
					});
					if (successFunction != null) {
						// Both outcomes are posted with runOnUiThread so the callbacks run on the
						// UI thread.
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								successFunction.perform(tests);
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (errorFunction != null) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								errorFunction.perform(null);
							}
						});
					}
				}

			}
		};
	}

	/**
	 * Returns this instance as the self type given to AbstractParser.
	 */
	@Override
	protected TestsListJsonParser getMe() {
		return this;
	}
}
