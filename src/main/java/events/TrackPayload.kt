/*
 * Track event payload: the BasePayload constructor writes the shared fields, then this class's
 * init adds event and properties. TrackBuilder holds those two extra values and passes them, with
 * the shared arguments, into the constructor.
 */
package events

import java.util.Date
import java.util.LinkedHashMap

class TrackPayload(timestamp: Date?,
                   context: kotlin.collections.Map<kotlin.String?, kotlin.Any?>?,
                   integrations: LinkedHashMap<String?, Any?>?,
                   userId: String?,
                   anonymousId: String?,
                   event: String?,
                   properties: kotlin.collections.Map<kotlin.String?, kotlin.Any?>?,
                   debug: Boolean
) : BasePayload(BasePayload.Type.track, timestamp, context, integrations, userId, anonymousId, debug) {
    /**
     * Shows only the event value, read back through getString.
     */
    override fun toString(): String {
        return "TrackPayload{" + "event = " + getString("event") + '}'
    }

    /**
     * Runs after the superclass constructor, so event and properties are added after the common
     * keys and are passed to put even when null.
     */
    init {
        put("event", event)
        put("properties", properties)
    }

    class TrackBuilder: BasePayload.Builder<TrackPayload, TrackBuilder>() {
        var event: String? = null
        var properties: kotlin.collections.Map<kotlin.String?, kotlin.Any?>? = null
        override fun self(): TrackBuilder {
            return this
        }

        /**
         * Shared fields come from the arguments, which processPayload reads from this builder.
         * event and properties come from this builder's own fields.
         */
        override fun build(
            timestamp: Date?,
            context: kotlin.collections.Map<kotlin.String?, kotlin.Any?>?,
            integrations: LinkedHashMap<String?, Any?>?,
            userId: String?,
            anonymousId: String?,
            debug: Boolean
        ): BasePayload {
            return TrackPayload(
                timestamp,
                context,
                integrations,
                userId,
                anonymousId,
                event,
                properties,
                debug
            )
        }
    }
}
