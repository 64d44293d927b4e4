package cn.calsaza.uikit.common.helper;

import android.content.Context;

import cn.calsaza.hncourierlibrary.HNInitial;
import cn.calsaza.pushstub.PushClient;

import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Starts the SDKs that may run only once the courier has agreed to the privacy policy.
 */
public class SDKInitHelper {

    public static void init(Context context) {
        String wxAppID = HNInitial.getSingleton().getWxAppID();
        WXAPIFactory.createWXAPI(context, wxAppID, true).registerApp(wxAppID);
        PushClient.init(context);
    }
}
