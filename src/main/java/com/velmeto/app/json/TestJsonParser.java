package com.velmeto.app.json;

import android.app.Activity;

import com.velmeto.app.models.Answer;
import com.velmeto.app.models.Question;
import com.velmeto.app.models.Result;
import com.velmeto.app.models.Test;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is responsible for transforming test text json of the test into Test AppEntities 
 * You can use Function attributes and set them to function you want to 
 * be executed on SUCCESS or ERROR.
 */
public class TestJsonParser extends AbstractParser<String, Test, TestJsonParser> {

	/**
     * @param activity activity used as context and to post results to the UI thread
	 */
    public TestJsonParser(Activity activity) {
        super(activity);
        this.activity = activity;
    }
    /**
     * Kept for getExternalFilesDir and runOnUiThread.
     */
    private Activity activity;

	@Override
	protected Runnable taskToExecute(final String customParameter) {
		return new Runnable() {
			@Override
			public void run() {
				try {
                    String jsonTextContent = "";
                    try {
                        StringBuilder text = new StringBuilder();

                        File rootFiles = activity.getExternalFilesDir(null);
                        // For parameter "12" this opens test_12.txt; a null parameter gives
                        // test_null.txt.
                        String desttest = String.format("test_%1$s.txt", customParameter);

                        FileInputStream fis = new FileInputStream(new File(rootFiles, desttest));

                        BufferedReader br = new BufferedReader(new InputStreamReader(fis));
                        String line;
                        // Line ends are put back so multi-line JSON keeps its separators.
                        while ((line = br.readLine()) != null) {
                            text.append(line);
                            text.append('\n');
                        }
                        br.close();


                        jsonTextContent = text.toString();

                    } catch (IOException e) {
                        // an unreadable file leaves the content empty, so parsing below reports the error
                    }
                    // Each run of three backslashes and a quote becomes one backslash and a quote,
                    // so the parser reads it as a plain quote character.
                    final JSONObject jSonObject = new JSONObject(jsonTextContent.replace("\\\\\\\"","\\\""));

                    // URL_PREFIX is required and is put before every result and answer image name.
                    final String url_prefix = jSonObject.getString("URL_PREFIX");

                    final Test test = new Test(jSonObject, url_prefix);

                    // getInt makes number required; 0 leaves the test's number unset, and any
                    // other value is stored as text, so 7 becomes "7".
                    int number = jSonObject.getInt("number");

                    if (number != 0) {
                        test.setNumber("" + number);
                    }

                    test.setDescription(jSonObject.getString("description"));

                    test.setResults(new ArrayList<Result>());

//Results
                    JSONArray j_results = jSonObject.getJSONArray("results");
                    // Each result covers from..to, starting one past the previous bound. With to
                    // values 2, 5 and 9, result 0 is 0..2, result 1 is 3..5 and result 2 is 6..9,
                    // and the 9 clears isSimple.
                    int t_to = 0;
                    int t_from = 0;
                    // results with a bound above 6 switch answers from letter codes to raw values
                    int isSimple = 1;
                    for (int i = 0; i < j_results.length(); i++) {

                        JSONObject j_result = j_results.getJSONObject(i);

                        Result result = new Result();

                        result.setId(i);
                        result.setFrom(t_from = t_to);
                        result.setTo(t_to = j_result.getInt("to"));

                        // One bound above 6 is enough to turn off letter codes for the answers of
                        // all questions.
                        if (result.getTo() > 6) {
                            isSimple = 0;
                        }

                        t_to++;

                        result.setText(j_result.getString("text"));
                        // A missing or empty image gives null; otherwise the name is appended to
                        // URL_PREFIX.
                        result.setImage_url(j_result.has("image") ? (j_result.getString("image").equals("") ? null : url_prefix + j_result.getString("image")) : null);
                        test.getResults().add(result);
                    }
//Questions
                    JSONArray j_questions = jSonObject.getJSONArray("questions");

                    test.setQuestions(new ArrayList<Question>());

                    for (int i = 0; i < j_questions.length(); i++) {

                        JSONObject j_question = j_questions.getJSONObject(i);

                        Question question = new Question();

                        // The list holds this same object, so filling it in after adding is
                        // enough.
                        test.getQuestions().add(question);

                        question.setId(i);
                        question.setQuestion(j_question.getString("question"));
                        question.setAnswers(new ArrayList<Answer>());
    //Answers
                        JSONArray j_answers = j_question.getJSONArray("answers");

                        for (int j = 0; j < j_answers.length(); j++) {
                            JSONObject j_answer = j_answers.getJSONObject(j);
                            Answer answer = new Answer();

                            question.getAnswers().add(answer);

                            answer.setResult(j_answer.getString("result"));
                            answer.setId(j);

                            // In simple mode "1", "2" and "3" become A, B and C, and any other
                            // code, such as "4", becomes O; otherwise the raw code stays.
                            if (isSimple == 1) {
                                switch (answer.getResult()) {
                                    case "1":
                                        answer.setResult("A");
                                        break;
                                    case "2":
                                        answer.setResult("B");
                                        break;
                                    case "3":
                                        answer.setResult("C");
                                        break;
                                    default:
                                        answer.setResult("O");
                                }
                            }

                            answer.setImage_url(j_answer.has("image") ? (j_answer.getString("image").equals("") ? null : url_prefix + j_answer.getString("image")) : null);
                            answer.setText(j_answer.getString("text"));

                        }
                    }


					// Without a success callback the parsed test is dropped.
					if (successFunction != null) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								successFunction.perform(test);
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
	protected TestJsonParser getMe() {
		return this;
	}

}
