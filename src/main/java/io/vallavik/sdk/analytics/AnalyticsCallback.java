/*
 * Callback signalling completion, plus a nested listener that receives a non-null result payload.
 */
package io.vallavik.sdk.analytics;

import org.jetbrains.annotations.NotNull;

public interface AnalyticsCallback {
    void onComplete();

    interface ResultListener {
        void onResult(@NotNull events.BasePayload resultPayload);
    }
}
