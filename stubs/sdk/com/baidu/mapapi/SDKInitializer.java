// Stand-in for the Baidu map SDK's SDKInitializer: remembers the privacy consent and the coordinate type.
package com.baidu.mapapi;

import android.content.Context;

import com.baidu.mapapi.common.BaiduMapSDKException;

public class SDKInitializer {
    private static boolean agreePrivacy;
    private static boolean initialized;
    private static CoordType coordType = CoordType.BD09LL;

    public static boolean isInitialized() {
        return initialized;
    }

    public static void setAgreePrivacy(Context context, boolean agree) {
        agreePrivacy = agree;
    }

    public static void setCoordType(CoordType type) {
        coordType = type;
    }

    /**
     * Only sets a flag, unlike the SDK, which also starts its map engine.
     */
    public static void initialize(Context context) throws BaiduMapSDKException {
        if (!agreePrivacy) throw new BaiduMapSDKException("not agree privacy");
        initialized = true;
    }
}
