// Stand-in for Google Analytics' HitBuilders (not available here): builds the hit parameter maps.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    /**
     * This stub's base builder has only set and build. The library's HitBuilder also offers
     * setters such as setCustomDimension, setCustomMetric and setNonInteraction, which code built
     * against this stub cannot call.
     */
    protected static class HitBuilder<T extends HitBuilder<T>> {
        private final Map<String, String> mMap = new HashMap<>();

        HitBuilder(String type) {
            mMap.put("&t", type);
        }

        @SuppressWarnings("unchecked")
        protected T set(String name, String value) {
            mMap.put(name, value);
            return (T) this;
        }

        public Map<String, String> build() {
            return new HashMap<>(mMap);
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder()                               { super("event"); }
        public EventBuilder setCategory(String category)    { return set("&ec", category); }
        public EventBuilder setAction(String action)        { return set("&ea", action); }
        public EventBuilder setLabel(String label)          { return set("&el", label); }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
        public ScreenViewBuilder()                          { super("screenview"); }
    }

    public static class ExceptionBuilder extends HitBuilder<ExceptionBuilder> {
        public ExceptionBuilder()                           { super("exception"); }
        public ExceptionBuilder setDescription(String d)    { return set("&exd", d); }
        public ExceptionBuilder setFatal(boolean fatal)     { return set("&exf", fatal ? "1" : "0"); }
    }

    public static class SocialBuilder extends HitBuilder<SocialBuilder> {
        public SocialBuilder()                              { super("social"); }
        public SocialBuilder setNetwork(String network)     { return set("&sn", network); }
        public SocialBuilder setAction(String action)       { return set("&sa", action); }
        public SocialBuilder setTarget(String target)       { return set("&st", target); }
    }
}
