/*
 * Names integer style codes for the app's fonts and passes them to AssetUtil, which maps each code
 * to a font file in the assets.
 */
package com.velmeto.app.util;

import android.content.Context;
import android.graphics.Typeface;

public class AppTypeFace {
    /**
     * The codes are not consecutive, and AssetUtil.getTypeFace switches on these exact values; any
     * other number gets the regular font.
     */
    public static final int HTC_HAND_CYR = 13;
    public static final int REGULAR      = 10;
    public static final int BOLD         = 0;
    public static final int CONDBOLD     = 2;
    public static final int SEMIBOLD     = 11;
    public static final int LIGHT        = 8;
    public static final int ITALIC       = 7;

    public static Typeface getTypeFace(Context context, int styleType) {
        return AssetUtil.getTypeFace(context, styleType);
    }
}
