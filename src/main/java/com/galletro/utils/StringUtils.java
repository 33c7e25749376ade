/*
 * Cuts a string to numLetters characters plus an ellipsis, even at exactly that length; null or
 * empty input returns unchanged.
 */
package com.galletro.utils;

import android.text.TextUtils;

public class StringUtils {
    public static String ellipsize(int numLetters, String string) {
        if (TextUtils.isEmpty(string)) {
            return string;
        }

        String result = string;
        if (result.length() >= numLetters) {
            result = result.substring(0, numLetters) + "\u2026";
        }
        return result;
    }
}
