/*
 * Stands in for the Baidu map SDK's BMapManager (not served here): destroy() releases what
 * SDKInitializer.initialize(Context) holds.
 */
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {

    static Context context;

    public static void destroy() {
        context = null;
    }
}
