/*
 * Builds asset paths for the JSON category and test lists and for per-test images. The image paths
 * sit under a folder named by appending the test id to "images/test". The paths are joined by
 * plain string concatenation, and no argument is checked.
 */
package com.velmeto.app.util;

public class FileNameContainer {
    private static final String testFileName = "json/test";
    private static final String testsListFileName = "json/tests_list.json";
    private static final String categoriesFileName = "json/categories_list.json";
    private static final String testImage = "images/test";


    public static String getCategoriesFileName() {
        return categoriesFileName;
    }

    public static String getTestsListFileName() {
        return testsListFileName;
    }

    public static String getBackGroundForTestDescription(int idTest) {
        // For idTest 3 this gives images/test3/title.jpg.
        return testImage + idTest + "/title.jpg";
    }

    public static String getTestDetail(int idTest) {
        // Returns only the id as text, so 5 becomes "5".
        return idTest + "";
    }

    public static String getAnswerImage(int idTest, int currentQuestionIndex, int currentAnswerIndex) {
        //produce something like images/test0/0-0.jpg
        return testImage + idTest + "/" + currentQuestionIndex + "-" + currentAnswerIndex + ".jpg";
    }

    public static String getPreviewImage(int idTest, boolean advanced) {
        //produce something like images/test0/preview-1.png
        String pr = advanced ? "preview-2.png": "preview-1.png";
        return testImage + idTest + "/" + pr;
    }

    public static String getPreviewImage(int idTest) {
        //produce something like images/test0/preview-1.png
        return getPreviewImage(idTest, false);
    }

    public static String getResultFileName(int idTest, int resultIndex) {
        // For idTest 2 and resultIndex 1 this gives images/test2/resultat-1.jpg.
        return testImage + idTest + "/resultat-" + resultIndex + ".jpg";
    }

}
