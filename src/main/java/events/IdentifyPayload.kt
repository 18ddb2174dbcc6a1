/*
 * Builds an identify payload: BasePayload takes the shared fields with the identify type, and the
 * init block then stores the traits map under the "traits" key.
 */
package events

import java.util.Date
import java.util.LinkedHashMap

/** A payload that tells who the user is through its traits. */
class IdentifyPayload(timestamp: Date?,
                      context: kotlin.collections.Map<kotlin.String?, kotlin.Any?>?,
                      integrations: LinkedHashMap<String?, Any?>?,
                      userId: String?,
                      anonymousId: String?,
                      traits: kotlin.collections.Map<kotlin.String, kotlin.Any?>?,
                      debug: Boolean
) : BasePayload(BasePayload.Type.identify, timestamp, context, integrations, userId, anonymousId, debug) {
    init {
        put("traits", traits)
    }
}
