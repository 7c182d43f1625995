/*
 * Builds the category list for the current language from tests_list.txt in the activity's external
 * files directory, when the Task runs. The Runnable reads the file, parses its "categories" array
 * and puts a synthetic all-tests category first. It then posts the list to successFunction on the
 * UI thread; any exception instead posts null to errorFunction.
 */
package com.velmeto.app.json;

import android.app.Activity;

import com.velmeto.app.R;
import com.velmeto.app.models.Category;
import com.velmeto.app.util.AppF;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is responsible for transforming Categories text json into Category list AppEntities.
 *
 * You can use Function attributes and set them to function you want to be executed on SUCCESS or ERROR.
 */
public class CategoriesJsonParser extends AbstractParser<String, List<Category>, CategoriesJsonParser> {

    private Activity activity;

	/**
     * @param activity activity used as context and to post results to the UI thread
	 */
    public CategoriesJsonParser(Activity activity) {
        super(activity);
        this.activity = activity;
    }

	@Override
	protected Runnable taskToExecute(final String customParameter) {
		return new Runnable() {
			@Override
			public void run() {
				String jsonTextContent = "";
				try {
					StringBuilder text = new StringBuilder();

					File rootFiles = activity.getExternalFilesDir(null);
					FileInputStream fis = new FileInputStream(new File(rootFiles, "tests_list.txt"));

					BufferedReader br = new BufferedReader(new InputStreamReader(fis));
					String line;
					// readLine drops line ends, so a newline is appended back and JSON spread over
					// several lines still parses.
					while ((line = br.readLine()) != null) {
						text.append(line);
						text.append('\n');
					}
					br.close();


					jsonTextContent = text.toString();

				} catch (IOException e) {
					// an unreadable file leaves the content empty, so parsing below reports the error
				}

				try {
                    List<Category> categories = new ArrayList<>();
                    // An empty string, left here by a read failure, throws, so the error callback
                    // runs.
                    JSONObject jSonObject = new JSONObject(jsonTextContent);

                    JSONArray j_topics = jSonObject.getJSONArray("categories");

                    // This entry sits at index 0 on every success, so the list holds at least one
                    // category even when no entry matches the language.
                    Category category_all = new Category();

                    category_all.setId(AppF.ALL_TESTS_INDEX);

                    category_all.setName(activity.getResources().getString(R.string.all_tests));

                    categories.add(category_all);

                    for (int i = 0; i < j_topics.length(); i++) {
                        final JSONObject jsonObject = j_topics.getJSONObject(i);

                        Category category = new Category();

                        // id and name are read before the language check, so an entry in another
                        // language that lacks them still fails the whole parse.
                        category.setId(jsonObject.getInt("id"));

                        category.setName(jsonObject.getString("name"));

                        String currLang = activity.getResources().getString(R.string.lang);

                        if (currLang.equals(jsonObject.getString("lang")))
                            categories.add(category);


                    }


					// With no callback set, the parsed list is dropped.
					if (successFunction != null) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								successFunction.perform(categories);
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

	@Override
	protected CategoriesJsonParser getMe() {
		return this;
	}

}
