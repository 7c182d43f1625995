/*
 * Loads bundled assets (text, bitmaps and fonts) through one AssetManager that is cached in a
 * static field the first time any method is called with a Context. Each loader opens the asset by
 * its path, then reads, decodes or wraps it. The text and bitmap loaders close their streams in a
 * finally block, print the stack trace on failure and return null instead of throwing. The font
 * loader has no catch, so any exception from Typeface creation reaches the caller.
 */
package com.velmeto.app.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AssetUtil {

    /**
     * Set from the first Context passed to any method and reused afterwards, so later Context
     * arguments are ignored.
     */
    private static AssetManager assetManager = null;

    public static String getTextFromAssetFile(Context context, String fileName) {

        if (assetManager == null) {
            assetManager = context.getAssets();
        }

        BufferedReader reader = null;
        try {
            // Decodes as UTF-8 with a reader buffer of 8 characters; readLine then returns each
            // line without its terminator.
            reader = new BufferedReader(
                    new InputStreamReader(assetManager.open(fileName), "UTF-8"), 8);

            // read line by line until end of file
            StringBuilder sb = new StringBuilder();
            String mLine = reader.readLine();
            while (mLine != null) {
                sb.append(mLine);
                // A newline is appended after every line, so a file that has no trailing newline
                // gains one: "a\nb" yields "a\nb\n", and an empty file yields an empty string.
                sb.append("\n");
                mLine = reader.readLine();
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }


    public static Bitmap getBitmapFromAssetFile(Context context, String fileName) {
        if (assetManager == null) {
            assetManager = context.getAssets();
        }
        InputStream ims = null;
        Bitmap bitmap = null;
        try {
            ims = assetManager.open(fileName);
            // decodeStream returns null for data it cannot decode as an image, so callers get null
            // both for that case and for an IOException.
            bitmap = BitmapFactory.decodeStream(ims);
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
           if (ims != null) {
               try {
                   ims.close();
               } catch (IOException e) {
                   e.printStackTrace();
               }
           }
       }

        return bitmap;
    }

    public static Typeface getTypeFace(Context context, int styleType) {
        if (assetManager == null) {
            assetManager = context.getAssets();
        }
        Typeface typeface;
        // Codes that match no case take the default branch and get the same regular font as
        // REGULAR.
        switch (styleType) {
            case AppTypeFace.HTC_HAND_CYR:
                // This method keeps no cache of its own, so each call goes back to
                // createFromAsset.
                typeface = Typeface.createFromAsset(assetManager, "fonts/htc_hand_cyr.ttf");
                break;
            case AppTypeFace.REGULAR:
                typeface = Typeface.createFromAsset(assetManager, "fonts/OpenSans-Regular.ttf");
                break;
            case AppTypeFace.BOLD:
                typeface = Typeface.createFromAsset(assetManager, "fonts/OpenSans-Bold.ttf");
                break;
            case AppTypeFace.CONDBOLD:
                typeface = Typeface.createFromAsset(assetManager, "fonts/OpenSans-CondBold.ttf");
                break;
            case AppTypeFace.SEMIBOLD:
                typeface = Typeface.createFromAsset(assetManager, "fonts/OpenSans-Semibold.ttf");
                break;
            case AppTypeFace.ITALIC:
                typeface = Typeface.createFromAsset(assetManager, "fonts/OpenSans-Italic.ttf");
                break;
            case AppTypeFace.LIGHT:
                typeface = Typeface.createFromAsset(assetManager, "fonts/OpenSans-Light.ttf");
                break;
            default:
                typeface = Typeface.createFromAsset(assetManager, "fonts/OpenSans-Regular.ttf");
        }
        return typeface;
    }
}
