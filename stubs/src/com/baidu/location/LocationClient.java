package com.baidu.location;

import android.content.Context;

/**
 * Stand-in for Baidu's location client, a location device. There is no positioning here: start()
 * delivers no result to the registered listener, so callers keep their default position and
 * city (and never reach their retry-on-failure path).
 */
public class LocationClient {

    public LocationClient(Context context) {
    }

    public void setLocOption(LocationClientOption option) {
    }

    public void registerLocationListener(BDLocationListener listener) {
    }

    public void start() {
    }

    public void stop() {
    }
}
