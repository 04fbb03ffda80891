// Stands in for Google Analytics' com.google.android.gms.analytics.HitBuilders (play-services,
// not on Maven Central): EventBuilder builds the hit's fields as a map; nothing is sent anywhere.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class EventBuilder {
        private final Map<String, String> fields = new HashMap<String, String>();

        public EventBuilder setCategory(String category) {
            fields.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            fields.put("&ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            fields.put("&el", label);
            return this;
        }

        /**
         * Lacks the "&t" field set to "event" that the real builder adds.
         */
        public Map<String, String> build() {
            return new HashMap<String, String>(fields);
        }
    }
}
