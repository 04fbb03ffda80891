// Stands in for ShareSDK's cn.sharesdk.framework.PlatformActionListener (no Maven coordinates):
// how a Platform reports the end of an action.
package cn.sharesdk.framework;

import java.util.HashMap;

public interface PlatformActionListener {
    void onComplete(Platform platform, int action, HashMap<String, Object> result);

    void onError(Platform platform, int action, Throwable throwable);

    void onCancel(Platform platform, int action);
}
