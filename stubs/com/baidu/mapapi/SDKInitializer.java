/* Stands in for the Baidu map SDK's SDKInitializer (not served here): keeps the application context. */
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

    public static void initialize(Context context) {
        BMapManager.context = context.getApplicationContext();
    }
}
