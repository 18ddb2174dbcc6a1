/*
 * Declares the factory contract Analytics uses to build integrations, plus no-op visit hooks that
 * subclasses override per payload type.
 */
package events

import analytics.Analytics
import uploader.PayloadDispatcher

abstract class PayloadVisitor<T> {

    interface IntegrationFactory {
        fun initialize()
        fun key(): String
        fun create(analytics: Analytics): PayloadDispatcher
    }

    open fun visitIdentify(identify: IdentifyPayload) {}
    open fun visitTrack(track: TrackPayload) {}
    open fun visitScreen(screen: ScreenPayload) {}
}
