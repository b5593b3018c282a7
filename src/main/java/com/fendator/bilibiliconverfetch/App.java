/*
 * Keeps the application context in a static field for helpers such as ToastHelper, and starts
 * Umeng analytics when the application object is created.
 */
package com.fendator.bilibiliconverfetch;

import android.app.Application;
import android.content.Context;

import com.umeng.analytics.MobclickAgent;

public class App extends Application{
    public static Context appContext;
    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        // 友盟+ AppKey，填入你自己的 key
        MobclickAgent.startWithConfigure(new MobclickAgent.UMAnalyticsConfig(appContext, "YOUR_UMENG_APPKEY", "Yingyongbao", MobclickAgent.EScenarioType.E_UM_NORMAL));
    }
}
