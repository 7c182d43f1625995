/*
 * Lists tests of the current language that have no stored grade, read from the first line of the
 * app-private file test_list. Both methods parse its "tests" array and keep entries whose lang
 * equals R.string.lang. The entry's int in the app_rater preferences, stored under the id's
 * decimal string, must also be 0 or absent. getUnloadedTests also needs a nonzero "number" and
 * pairs it with the id. A JSONException stops the loop and returns the entries gathered up to
 * then, possibly none.
 */
package com.velmeto.app.json;

import android.content.Context;
import android.content.SharedPreferences;

import com.velmeto.app.R;
import com.velmeto.app.entity.TestWithNum;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageChecker {
    public List<Integer> getUnloadedImages(Context context) {
        List<Integer> testList = new ArrayList<>();
        try {
            String jsonTextContent = "";
            try (BufferedReader br = new BufferedReader(new InputStreamReader(context.openFileInput("test_list")))) {
                // Only the first line is read, so the JSON must be on one line; an empty file
                // leaves the content empty.
                String line = br.readLine();
                jsonTextContent = line != null ? line : "";
            } catch (IOException e) {
                // an unreadable file leaves the content empty, so parsing below fails
            }

            JSONObject jSonObject = new JSONObject(jsonTextContent);

            JSONArray j_tests = jSonObject.getJSONArray("tests");

            // Keys are ids as strings, so id 42 is looked up as "42"; the default of 0 makes a
            // missing key count the same as a stored 0.
            SharedPreferences prefs = context.getSharedPreferences("app_rater", Context.MODE_PRIVATE);

            for (int i = 0; i < j_tests.length(); i++) {
                JSONObject jsonObject = j_tests.getJSONObject(i);

                String currLang = context.getResources().getString(R.string.lang);

                if (currLang.equals(jsonObject.getString("lang"))) {
                    Integer grade = prefs.getInt("" + jsonObject.getInt("id"), 0);
                    if (grade.equals(0)) {
                        testList.add(jsonObject.getInt("id"));
                    }
                }
            }
        } catch (JSONException e) {
            // Only JSONException is caught here; other exceptions reach the caller.
            e.printStackTrace();
        }
        return testList;
    }

    public List<TestWithNum> getUnloadedTests(Context context) {
        List<TestWithNum> testList = new ArrayList<>();
        try {
            String jsonTextContent = "";
            try (BufferedReader br = new BufferedReader(new InputStreamReader(context.openFileInput("test_list")))) {
                String line = br.readLine();
                jsonTextContent = line != null ? line : "";
            } catch (IOException e) {
                // an unreadable file leaves the content empty, so parsing below fails
            }

            JSONObject jSonObject = new JSONObject(jsonTextContent);

            JSONArray j_tests = jSonObject.getJSONArray("tests");

            SharedPreferences prefs = context.getSharedPreferences("app_rater", Context.MODE_PRIVATE);

            for (int i = 0; i < j_tests.length(); i++) {
                JSONObject jsonObject = j_tests.getJSONObject(i);

                String currLang = context.getResources().getString(R.string.lang);

                if (currLang.equals(jsonObject.getString("lang"))) {
                    Integer grade = prefs.getInt("" + jsonObject.getInt("id"), 0);
                    // optInt gives 0 for a missing or non-numeric number, so such tests are left
                    // out; a test with grade 0 and number 5 is kept as (id, 5).
                    if (grade.equals(0) && jsonObject.optInt("number") != 0) {
                        testList.add(new TestWithNum(jsonObject.getInt("id"), jsonObject.optInt("number")));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return testList;
    }
}
