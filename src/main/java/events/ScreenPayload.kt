/*
 * Builds a screen payload: BasePayload takes the shared fields with the screen type, and the init
 * block adds name, category and properties under those keys. ScreenBuilder collects the three
 * screen fields. When build is called with the shared fields, it passes all of them to the
 * constructor.
 */
package events

import java.util.Date
import java.util.LinkedHashMap

class ScreenPayload(timestamp: Date?,
                    context: kotlin.collections.Map<kotlin.String?, kotlin.Any?>?,
                    integrations: LinkedHashMap<String?, Any?>?,
                    userId: String?,
                    anonymousId: String?,
                    name: String?,
                    category: String?,
                    properties: kotlin.collections.Map<kotlin.String, kotlin.Any?>?,
                    debug: Boolean
) : BasePayload(BasePayload.Type.screen, timestamp, context, integrations, userId, anonymousId, debug) {
    /**
     * Shows only the name, read back from the entries the init block stored.
     */
    override fun toString(): String {
        return "ScreenPayload{" + "name = " + getString("name") + '}'
    }

    init {
        put("name", name)
        put("category", category)
        put("properties", properties)
    }

    class ScreenBuilder: BasePayload.Builder<ScreenPayload, ScreenBuilder>() {
        var name: String? = null
        var category: String? = null
        var properties: kotlin.collections.Map<kotlin.String, kotlin.Any?>? = null
        override fun self(): ScreenBuilder {
            return this
        }

        /**
         * Set name, category and properties before this is called, because any left unset go into
         * the payload as null.
         */
        override fun build(
            timestamp: Date?,
            context: kotlin.collections.Map<kotlin.String?, kotlin.Any?>?,
            integrations: LinkedHashMap<String?, Any?>?,
            userId: String?,
            anonymousId: String?,
            debug: Boolean
        ): BasePayload {
            return ScreenPayload(
                timestamp,
                context,
                integrations,
                userId,
                anonymousId,
                name,
                category,
                properties,
                debug
            )
        }
    }
}
