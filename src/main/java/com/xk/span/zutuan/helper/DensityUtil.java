/*
 * Multiplies dp by the density and adds 0.5 before truncating: 10dp at density 1.5 gives 15, and
 * 3dp gives 4.5 + 0.5 = 5.
 */
package com.xk.span.zutuan.helper;

import android.content.Context;

/** Converts dp to pixels for the current screen density. */
public class DensityUtil {

    public static int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
}
