/*
 * Writes a test's JSON to the file that TestJsonParser reads for an id, runs the parser, and
 * records either the Test it delivers or the fact that it failed. The JSON template changes only
 * the upper bound of the second result. This shows when the parser turns the answers' points into
 * letters and when it keeps them.
 */
package com.velmeto.app.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.velmeto.app.Start;
import com.velmeto.app.models.Answer;
import com.velmeto.app.models.Test;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TestJsonParserTest {
    private final Activity activity = Robolectric.setupActivity(Activity.class);
    /**
     * parsed and failed are set only by the parser's callbacks, and parse() waits until one of
     * them is set.
     */
    private Test parsed;
    private boolean failed;

    private void parse(String id, String json) throws Exception {
        // The file name carries the same id that is passed to execute, so id "5" writes
        // test_5.txt.
        FileWriter writer = new FileWriter(new File(activity.getExternalFilesDir(null), "test_" + id + ".txt"));
        writer.write(json);
        // Closing the writer flushes the buffered JSON, so the parser never reads an empty or
        // partial file.
        writer.close();
        // execute may deliver its result later, which is why the wait on the next line is needed.
        new TestJsonParser(activity).onSuccess(test -> parsed = test).onError(nothing -> failed = true).execute(id);
        assertTrue(Start.waitUntil(() -> parsed != null || failed));
    }

    /**
     * Builds one test with two results bounded at 3 and to, and one question whose four answers
     * carry the points "1" to "4". For example, test(6) gives the ranges with upper bounds 3 and
     * 6.
     */
    private static String test(int to) {
        return "{\"URL_PREFIX\": \"http://x/\", \"id\": 5, \"title\": \"T\", \"image\": \"t.png\", \"icon\": \"\","
                + " \"type\": \"0\", \"categoryId\": 1, \"timestamp\": 1, \"number\": 0, \"description\": \"D\","
                + " \"results\": [{\"to\": 3, \"text\": \"R\"}, {\"to\": " + to + ", \"text\": \"S\", \"image\": \"s.png\"}],"
                + " \"questions\": [{\"question\": \"Q\", \"answers\": [{\"text\": \"a\", \"result\": \"1\"},"
                + " {\"text\": \"b\", \"result\": \"2\"}, {\"text\": \"c\", \"result\": \"3\"}, {\"text\": \"d\", \"result\": \"4\"}]}]}";
    }

    private List<String> answerResults() {
        List<String> results = new ArrayList<>();
        for (Answer answer : parsed.getQuestions().get(0).getAnswers()) {
            results.add(answer.getResult());
        }
        return results;
    }

    @org.junit.Test
    public void resultBoundsUpToSixMakeTheAnswersLetters() throws Exception {
        parse("5", test(6));

        // With a top bound of 6, the points 1 to 4 are expected to read as A, B, C and O. The
        // second result starts at 4, one past the first result's 3. Its image URL is URL_PREFIX
        // followed by its image name.
        assertEquals(Arrays.asList("A", "B", "C", "O"), answerResults());
        assertEquals(4, parsed.getResults().get(1).getFrom());
        assertEquals("http://x/s.png", parsed.getResults().get(1).getImage_url());
        assertEquals(null, parsed.getPreview_url());
    }

    @org.junit.Test
    public void aBoundAboveSixKeepsThePoints() throws Exception {
        // A top bound of 7 leaves the answers' points unchanged.
        parse("6", test(7));

        assertEquals(Arrays.asList("1", "2", "3", "4"), answerResults());
    }

    @org.junit.Test
    public void aTestWithoutItsDescriptionIsAnError() throws Exception {
        // Renaming the description key removes it from the JSON, so the parser is expected to call
        // onError.
        parse("7", test(6).replace("\"description\"", "\"about\""));

        assertTrue(failed);
    }
}
