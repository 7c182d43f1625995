/*
 * Holds shared constants: an index value of zero, string tags for the fragment kinds, and integer
 * codes for the same kinds.
 */
package com.velmeto.app.util;

public class AppF {
    public static final int ALL_TESTS_INDEX = 0;

    public static final String FRAGMENT_CATEGORY_S     = "category";
    public static final String FRAGMENT_TESTS_S        = "tests";
    public static final String FRAGMENT_TEST_ITEM_S    = "testitem";
    public static final String FRAGMENT_RESULT_S       = "result";
    public static final String FRAGMENT_DESCRIPTION_S  = "description";
    public static final String FRAGMENT_PROCESSING_S   = "processing";
    public static final String FRAGMENT_LOAD_FULL_S    = "processing";

    /**
     * The integer codes run from 0 to 6 without gaps, declared in the same order as the string
     * tags above.
     */
    public static final int FRAGMENT_CATEGORY    = 0;
    public static final int FRAGMENT_TESTS       = 1;
    public static final int FRAGMENT_TEST_ITEM   = 2;
    public static final int FRAGMENT_RESULT      = 3;
    public static final int FRAGMENT_DESCRIPTION = 4;
    public static final int FRAGMENT_PROCESSING  = 5;
    public static final int FRAGMENT_LOAD_FULL   = 6;

}
