/*
 * Stand-in for Google's AdWords conversion-tracking SDK (googleadwordsconversiontracking), which is
 * served by no Maven repository; not the real library. There is no ad network on this machine: a
 * reported conversion goes nowhere.
 */
package com.google.ads.conversiontracking;

import android.content.Context;

public class AdWordsConversionReporter {
    public static void reportWithConversionId(Context context, String conversionId, String label,
                                              String value, boolean isRepeatable) {
    }
}
