/*
 * Maps a numeric service type to a fixed color int that becomes that type's slice color in the pie
 * chart; getCakeColor is a plain switch that falls back to NEW_CAR.
 */
package com.cp.cls_business.app.data;

public class CakeColor {
    /**
     * Each constant is a packed color value passed as it stands to PieData by way of getCakeColor.
     */
    public static final int NEW_CAR = -673748;
    public static final int SECOND_HAND_CAR = -3530987;
    public static final int MAINTAIN = -16238197;
    public static final int SERVICE = -15363048;
    public static final int COSMETIC = -1149916;
    public static final int MODIFY = -4636205;
    public static final int OIL = -15173949;
    public static final int TYRE = -15697133;
    public static final int SAFE = -1946084;
    public static final int RESCUE = -4989972;

    /**
     * Types 2 through 10 each get their own constant; type 1 and any other value, including 0 or
     * negatives, keep the NEW_CAR default set before the switch.
     */
    public static int getCakeColor(int type) {
        int color = NEW_CAR;
        switch (type) {
            case 2:
                color = SECOND_HAND_CAR;
                break;
            case 3:
                color = MAINTAIN;
                break;
            case 4:
                color = SERVICE;
                break;
            case 5:
                color = COSMETIC;
                break;
            case 6:
                color = MODIFY;
                break;
            case 7:
                color = OIL;
                break;
            case 8:
                color = TYRE;
                break;
            case 9:
                color = SAFE;
                break;
            case 10:
                color = RESCUE;
                break;
        }
        return color;
    }
}
