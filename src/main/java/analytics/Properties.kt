/*
 * A payload property map whose putValue returns itself, so calls chain.
 */
package analytics

/** The properties of a track or screen payload. */
class Properties : DataMap() {
    fun putValue(key: String, value: Any?): Properties {
        put(key, value)
        return this
    }
}
