/*
 * Holds one question with its answers and tracks which answer is selected. setSelectedAnswer marks
 * an answer and records its index, or records ERROR_SELECTED when that slot is null.
 * resetAllAnswers clears earlier marks first. Each loop over the answers skips null entries.
 */
package com.velmeto.app.models;

import java.util.List;

public class Question {

    /**
     * Sentinel stored in selectedIndex when the chosen slot holds no answer.
     */
    public static final int ERROR_SELECTED = -1;

    private int id;

    private String question;

    private List<Answer> answers;

    /**
     * Index into answers of the last pick; starts at 0 and is left unchanged by resetAllAnswers.
     */
    private int selectedIndex;

    private boolean isPassed;

    /**
     * Cache for getLongestAnswer, null until first computed; later changes to answers don't
     * refresh it.
     */
    private String longestAnswer;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public List<Answer> getAnswers() {
        return answers;
    }

    public void setAnswers(List<Answer> answers) {
        this.answers = answers;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Returns this so the reset can be chained straight into setSelectedAnswer.
     */
    public Question resetAllAnswers() {
        for (Answer answer : answers) {
            if(answer != null) {
                answer.setSelected(false);
            }
        }

        return this;
    }

    public boolean isAnySelected() {
        for (Answer answer : answers) {
            if(answer != null && answer.isSelected()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Marks without clearing others, so pair it with resetAllAnswers to keep a single selection;
     * an index outside the list throws from get.
     */
    public void setSelectedAnswer(int index) {
        if (answers.get(index) == null) {
            selectedIndex = ERROR_SELECTED;
        } else {
            answers.get(index).setSelected(true);
            selectedIndex = index;
        }
    }

    public boolean isPassed() {
        return isPassed;
    }

    public void setPassed(boolean isPassed) {
        this.isPassed = isPassed;
    }

    /**
     * The longest text is computed once and cached; every call returns it with the padding
     * appended. On equal lengths the earlier answer is kept.
     */
    public String getLongestAnswer() {
        if(longestAnswer != null) {
            // The padding holds two newlines, so the returned text gains two extra lines of
            // spaces.
            return longestAnswer + "         \n         \n        ";
        }

        String currLongestAnswer = "";

        for (Answer answer : answers) {
            if (answer != null && answer.getText().length() > currLongestAnswer.length()) {
                currLongestAnswer = answer.getText();
            }
        }

        this.longestAnswer = currLongestAnswer;
        // The recursion stops on this second call because the cache is now set, even when it is
        // the empty string from an all-null list.
        return getLongestAnswer();
    }

    @Override
    public String toString() {
        return "Question{" +
                "id=" + id +
                ", question='" + question + '\'' +
                ", answers=" + answers +
                ", selectedIndex=" + selectedIndex +
                ", isPassed=" + isPassed +
                '}';
    }
}
