package com.baidu.location;

/**
 * Stand-in for Baidu's location result. Location is a device that the stand-in LocationClient
 * does not have, so a result can only be "no fix": type 0, position (0, 0), no city.
 */
public class BDLocation {

    public static final int TypeGpsLocation = 1;
    public static final int TypeNetWorkLocation = 2;
    public static final int TypeOffLineLocation = 3;

    public int getLocType() {
        return 0;
    }

    public double getLatitude() {
        return 0;
    }

    public double getLongitude() {
        return 0;
    }

    public String getCity() {
        return null;
    }
}
