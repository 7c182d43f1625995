/*
 * Drives one pass through a Test's questions, with one shared instance created per test through
 * newInstance. Callers record a pick with applySelected, check it with validAnswer, then call
 * toNextQuestion. That call adds the picked answer's numeric and letter results to the running
 * totals, marks the question passed and advances the index. Once the index reaches the question
 * count the test is passed, and getResultIndex maps the totals to an index into the test's
 * results.
 */
package com.velmeto.app.logic;

import com.velmeto.app.models.Answer;
import com.velmeto.app.models.Question;
import com.velmeto.app.models.Result;
import com.velmeto.app.models.Test;
import com.velmeto.app.util.StringUtils;

import java.util.List;

public class TestManager {

    private Test test;

    /**
     * Returned by currentInstance; each newInstance call replaces it.
     */
    private static TestManager instance;
    /**
     * Sum of getResultI over the chosen answers; its sign decides which branch getResultIndex
     * takes.
     */
    private int score;
    /**
     * The chosen answers' getResult strings joined in order; read only when the score is negative.
     */
    private String scoreString;

    private int currentQuestionIndex;

    private TestManager(Test test) {
        this.test = test;
        resetTest();
    }

    public void resetTest() {
        test.resetTest();
    }

    public static TestManager newInstance(Test test) {
        instance = new TestManager(test);
        return instance;
    }

    public Test getTest() {
        return test;
    }

    public static TestManager currentInstance() {
        return instance;
    }

    /**
     * Call only after validAnswer is true, since applyScore indexes the answers by the selected
     * index.
     */
    public void toNextQuestion() {
        applyScore();
        getCurrentQuestion().setPassed(true);
        currentQuestionIndex++;
    }

    public Question getCurrentQuestion() {
        return test.getQuestions().get(currentQuestionIndex);
    }

    public int getCurrentQuestionIndex() {
        return currentQuestionIndex;
    }

    private int getSelectedIndex() {
        return getCurrentQuestion().getSelectedIndex();
    }

    public boolean validAnswer() {
        return getCurrentQuestion().isAnySelected() && getSelectedIndex() != Question.ERROR_SELECTED;
    }

    private void applyScore() {
        score += getCurrentQuestion().getAnswers().get(getSelectedIndex())
                .getResultI();
        scoreString += getCurrentQuestion().getAnswers().get(getSelectedIndex())
                .getResult();
    }

    public void applySelected(int position) {
        getCurrentQuestion().resetAllAnswers().setSelectedAnswer(position);
    }

    /**
     * True once toNextQuestion has run for every question; getCurrentQuestion has no question to
     * return after that.
     */
    public boolean isTestPassed() {
        return currentQuestionIndex == test.getQuestions().size();
    }

    public List<Question> getQuestions() {
        return test.getQuestions();
    }

    public int getResultIndex() {
        if (score >= 0) {
            int index = 0;
            // Results are scanned in order and the first whose inclusive from..to range holds the
            // score wins; ranges 0-5 and 6-10 put score 6 at index 1, and a score in no range
            // falls through to 0.
            for (Result result:test.getResults()) {
                if(score >= result.getFrom() && score <= result.getTo()) {
                    return index;
                }
                index++;
            }
        } else {
            // negative score: the result is picked by the most frequent answer letter
            int a = StringUtils.countMatches(scoreString, "A");
            int b = StringUtils.countMatches(scoreString, "B");
            int c = StringUtils.countMatches(scoreString, "C");
            // Trace: A=1, B=3, C=2 returns 1; a tie B=C=2 above A returns 1 because B is tested
            // first; when A is below neither, 0 is kept.
            if(a < b || a < c) {
                if (b >= a && b >= c) {
                    return 1;
                } else if (c >= a && c >= b) {
                    return 2;
                }
            }
        }
        return 0;
    }
}
