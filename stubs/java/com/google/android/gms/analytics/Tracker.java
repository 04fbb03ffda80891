// Stands in for Google Analytics' com.google.android.gms.analytics.Tracker (play-services, not on
// Maven Central): the analytics service is not rebuilt, so send records nothing.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    public void send(Map<String, String> params) {
    }
}
