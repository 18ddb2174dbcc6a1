/*
 * Base class for event payloads, which are stored as a DataMap. The full constructor writes the
 * common fields, and subclasses add their own keys in their init blocks. A Builder subclass
 * collects the values, and its build passes them into the matching payload constructor.
 */
package events

import analytics.DataMap
import util.DateUtils
import java.util.Date
import java.util.LinkedHashMap

abstract class BasePayload: DataMap {
    constructor()

    constructor(
        type: Type,
        timestamp: Date?,
        context: kotlin.collections.Map<kotlin.String?, kotlin.Any?>?,
        integrations: LinkedHashMap<String?, Any?>?,
        userId: String?,
        anonymousId: String?,
        debug: Boolean
    ) : this() {
        // type is stored as the enum name, for example "track". messageId is put with a null
        // value.
        put("type", type.name)
        put("messageId", null)
        if (timestamp != null) {
            // Debug picks formatMillis and normal mode picks format. The timestamp key is left out
            // when the timestamp is null.
            if (debug) {
                put("timestamp", DateUtils.formatMillis(timestamp))
            } else {
                put("timestamp", DateUtils.format(timestamp))
            }
        }
        // context is always put, even when null. integrations, userId and anonymousId are written
        // only when they are non-null.
        put("context", context)
        if (integrations != null) {
            put("integrations", integrations)
        }
        if (userId != null) {
            put("userId", userId)
        }
        if (anonymousId != null) {
            put("anonymousId", anonymousId)
        }
    }

    abstract class Builder<P : BasePayload, B : Builder<P, B>> {
        var timestamp: Date? = null
        var userId: String? = null
        var anonymousId: String? = null
        var context: kotlin.collections.Map<kotlin.String?, kotlin.Any?>? = null
        var integrations: LinkedHashMap<String?, Any?>? = null
        var debug: Boolean = false

        abstract fun self(): B

        abstract fun build(
            timestamp: Date?,
            context: kotlin.collections.Map<kotlin.String?, kotlin.Any?>?,
            integrations: LinkedHashMap<String?, Any?>?,
            userId: String?,
            anonymousId: String?,
            debug: Boolean
        ): BasePayload

        /**
         * An empty user id counts as absent, which lets processPayload fill it from traits.
         */
        fun hasUserId(): Boolean {
            return !userId.isNullOrEmpty()
        }
    }

    enum class Type {
        identify,
        screen,
        track
    }
}
