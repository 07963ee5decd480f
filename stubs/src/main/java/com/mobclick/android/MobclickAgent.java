/*
 * Stand-in for the Umeng analytics and update service, which is not rebuilt here: every call
 * does nothing.
 */
package com.mobclick.android;

import android.content.Context;

public class MobclickAgent {

    public static void onError(Context context) {
    }

    public static void updateOnlineConfig(Context context) {
    }

    public static void update(Context context) {
    }
}
