package com.cp.base.utils;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * The screen's size and density, read once from the first screen that starts.
 */
public class ScreenUtils {
    private static int sScreenW;
    private static int sScreenH;
    private static float sDensity = 1;

    public static void initScreen(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        sScreenW = metrics.widthPixels;
        sScreenH = metrics.heightPixels;
        sDensity = metrics.density;
    }

    public static int getScreenW() {
        return sScreenW;
    }

    public static int getScreenH() {
        return sScreenH;
    }

    public static int dp2px(int dp) {
        return (int) (dp * sDensity + 0.5f);
    }
}
