/*
 * Formats dates as UTC timestamps, either to whole seconds or to milliseconds. Each call builds
 * its own SimpleDateFormat, so no formatter instance is shared between threads.
 */
package util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** ISO-8601 timestamps in UTC. */
object DateUtils {
    private fun formatter(pattern: String) =
        SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

    fun format(date: Date): String = formatter("yyyy-MM-dd'T'HH:mm:ss'Z'").format(date)

    fun formatMillis(date: Date): String = formatter("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(date)
}
