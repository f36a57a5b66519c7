package com.baidu.location;

/**
 * Stand-in for Baidu's location SDK: receives the results of a LocationClient.
 */
public interface BDLocationListener {

    void onReceiveLocation(BDLocation location);
}
