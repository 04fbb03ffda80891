// Stands in for JPush's cn.jpush.android.api.JPushInterface (not on Maven Central): the push
// service is not rebuilt, so the app is never registered and has no registration id.
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {

    public static String getRegistrationID(Context context) {
        // Always empty, even after init, unlike JPush.
        return "";
    }
}
