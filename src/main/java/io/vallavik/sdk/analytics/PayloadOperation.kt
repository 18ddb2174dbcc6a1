/*
 * Runs one payload against each integration. It first looks up the middleware list stored under
 * the integration's key, then hands the payload to the visitor method that matches its concrete
 * type.
 */
package io.vallavik.sdk.analytics

import events.BasePayload
import events.IdentifyPayload
import events.PayloadVisitor
import events.ScreenPayload
import events.TrackPayload
import uploader.ProjectSettings

/**
 * Hands [payload] to each integration by its type. Destination middleware for an integration's
 * key is treated as source middleware is: where any is set, only the first one's onComplete runs
 * before the integration gets the payload.
 */
class PayloadOperation(
    private val payload: BasePayload,
    private val destinationMiddleware: Map<String?, List<AnalyticsCallback?>?>
) : IntegrationOperation {

    override fun run(key: String, integration: PayloadVisitor<*>, projectSettings: ProjectSettings) {
        val middleware = destinationMiddleware[key]
        // A null or empty list for the key skips the middleware step.
        if (!middleware.isNullOrEmpty()) {
            middleware[0]?.onComplete()
        }
        // A payload of none of these three types reaches no integration.
        when (payload) {
            is TrackPayload -> integration.visitTrack(payload)
            is ScreenPayload -> integration.visitScreen(payload)
            is IdentifyPayload -> integration.visitIdentify(payload)
        }
    }
}
