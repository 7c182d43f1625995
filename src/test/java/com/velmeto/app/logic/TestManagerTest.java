/*
 * Builds tests in memory, each question with a single answer, then runs them through TestManager
 * and checks the result index it picks. Numeric answers are added up and matched against the
 * results' from..to ranges. Letter answers pick by the most frequent letter.
 */
package com.velmeto.app.logic;

import static org.junit.Assert.assertEquals;

import com.velmeto.app.models.Answer;
import com.velmeto.app.models.Question;
import com.velmeto.app.models.Result;
import com.velmeto.app.models.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TestManagerTest {

    /**
     * Takes a test whose questions each have one answer with the given result, and returns the
     * index of the result it gives; results are the inclusive ranges from..to.
     */
    private static int take(int[][] ranges, String... answers) {
        Test test = new Test();
        List<Result> results = new ArrayList<>();
        for (int[] range : ranges) {
            Result result = new Result();
            result.setFrom(range[0]);
            result.setTo(range[1]);
            results.add(result);
        }
        test.setResults(results);
        List<Question> questions = new ArrayList<>();
        for (String value : answers) {
            Answer answer = new Answer();
            answer.setResult(value);
            Question question = new Question();
            question.setAnswers(Collections.singletonList(answer));
            questions.add(question);
        }
        test.setQuestions(questions);
        TestManager manager = TestManager.newInstance(test);
        // applySelected(0) takes the only answer and toNextQuestion advances; the loop stops once
        // the manager reports the test as passed.
        while (!manager.isTestPassed()) {
            manager.applySelected(0);
            manager.toNextQuestion();
        }
        return manager.getResultIndex();
    }

    @org.junit.Test
    public void aScoreGivesTheResultWhoseRangeHoldsIt() {
        int[][] ranges = {{0, 2}, {3, 5}, {6, 9}};
        // 3 + 1 + 0 = 4, which lies in 3..5, so the result index is 1.
        assertEquals(1, take(ranges, "3", "1", "0"));
        // 9 + 9 = 18 falls in no range, and index 0 is expected.
        assertEquals(0, take(ranges, "9", "9"));
    }

    @org.junit.Test
    public void lettersGiveTheResultOfTheMostFrequentOne() {
        int[][] ranges = {{0, 1}, {2, 2}, {3, 3}};
        // B is given twice, so the result is index 1; here the letters A, B and C map to 0, 1 and
        // 2.
        assertEquals(1, take(ranges, "B", "A", "B"));
        assertEquals(2, take(ranges, "C", "B", "C"));
        // A and B tie with two answers each, and index 0 is expected.
        assertEquals(0, take(ranges, "A", "B", "A", "B"));
    }
}
