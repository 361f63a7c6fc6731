/*
 * Collects event parameters in one map through chained with-methods, each storing one fixed key.
 * The self-typed parameter lets subclasses chain calls without casts. build() returns the live
 * params map, not a copy, so later builder calls still change a map that was already built.
 */
package com.tapsdk.tapad;

import java.util.HashMap;
import java.util.Map;

/**
 * 事件参数构建器。T is the concrete builder, so chained calls keep the subclass type.
 */
public class EventParamsBuilder<T extends EventParamsBuilder<T>> {
    public final HashMap<String, Object> params = new HashMap<>();

    @SuppressWarnings("unchecked")
    private T put(String key, Object value) {
        params.put(key, value);
        return (T) this;
    }

    public final T withRequestId(String requestId) {
        return put("request_id", requestId);
    }

    public final T withTrackId(String trackId) {
        return put("track_id", trackId);
    }

    public final T withAdType(AdType adType) {
        // A null type still puts the ad_type key, with a null value.
        return put("ad_type", adType != null ? adType.name() : null);
    }

    public final T customParams(Map<String, Object> customParams) {
        return put("custom_params", customParams);
    }

    public final T withSpaceId(long spaceId) {
        return put("space_id", spaceId);
    }

    public final HashMap<String, Object> build() {
        return params;
    }
}
