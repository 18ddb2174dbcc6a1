/*
 * Filters by the order of Level's constants: log prints at DEBUG and VERBOSE, verbose prints only
 * at VERBOSE, and NONE prints nothing.
 */
package util

import android.util.Log

/** Writes the SDK's messages through android.util.Log at or below its level. */
class Logger(private val level: Level) {
    enum class Level { NONE, DEBUG, VERBOSE }

    fun log(format: String, args: Array<out Any?> = emptyArray()) {
        if (level >= Level.DEBUG) Log.d(TAG, text(format, args))
    }

    fun log(error: Throwable, format: String, args: Array<out Any?>) {
        if (level >= Level.DEBUG) Log.e(TAG, text(format, args), error)
    }

    fun verbose(format: String, args: Array<out Any?>) {
        if (level >= Level.VERBOSE) Log.v(TAG, text(format, args))
    }

    /**
     * With no args the text is used as is, so a lone % in it cannot make String.format throw.
     */
    private fun text(format: String, args: Array<out Any?>) =
        if (args.isEmpty()) format else String.format(format, *args)

    private companion object {
        const val TAG = "Vallavik"
    }
}
