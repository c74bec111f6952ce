/*
 * Stand-in for Google Analytics of Play services: a client of the Play services app of a phone and
 * of Google's collection servers, neither of which this machine has. A tracker logs the hits it
 * sends (in dry-run mode none is sent). Only the members the app calls.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/** Builds the parameter maps of screen-view and event hits for Tracker.send. */
public class HitBuilders {

    protected static class HitBuilder<T extends HitBuilder<T>> {
        private final Map<String, String> mMap = new HashMap<String, String>();

        protected final T set(String key, String value) {
            if (value != null) {
                mMap.put(key, value);
            }
            @SuppressWarnings("unchecked") T self = (T) this;
            return self;
        }

        /** Custom dimension number index (1 and up). */
        public T setCustomDimension(int index, String dimension) {
            return set("&cd" + index, dimension);
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(mMap);
        }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
        public ScreenViewBuilder() {
            set("&t", "screenview");
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() {
            set("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            return set("&ec", category);
        }

        public EventBuilder setAction(String action) {
            return set("&ea", action);
        }

        public EventBuilder setLabel(String label) {
            return set("&el", label);
        }

        public EventBuilder setValue(long value) {
            return set("&ev", Long.toString(value));
        }
    }
}
