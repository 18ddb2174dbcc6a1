/*
 * Hands each built payload to every registered integration: onResult wraps the payload with the
 * destination middleware in a PayloadOperation and runs it through Analytics.forEachIntegration.
 */
package analytics

import events.BasePayload
import io.vallavik.sdk.VallavikSdk
import io.vallavik.sdk.analytics.AnalyticsCallback
import io.vallavik.sdk.analytics.PayloadOperation

internal class PayloadCallback(private val analytics: Analytics) : AnalyticsCallback.ResultListener{
    override fun onResult(payload: BasePayload) {
        VallavikSdk.logger.log("Running payload $payload")
        val middleware = analytics.destinationMiddleware
        analytics.forEachIntegration(PayloadOperation(payload, middleware))
    }
}
