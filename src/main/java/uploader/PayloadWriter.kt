package uploader

import analytics.BatchDispatcher
import java.io.InputStream
import kotlin.text.Charsets
import kotlin.text.trim
import queue.BatchJsonWriter
import queue.PayloadQueue

/** A consumer for writing queue elements to a [BatchJsonWriter].  */
class PayloadWriter(private val jsonWriter: BatchJsonWriter) : PayloadQueue.ElementReader {
    private var byteCount = 0
    var payloadCount = 0
        private set

    override fun writeEntry(
        inputStream: InputStream,
        size: Int
    ): Boolean {
        // Stop once the batch would grow beyond 475000 bytes.
        if (byteCount + size > BatchDispatcher.MAX_BATCH_SIZE_IN_BYTES) {
            return false
        }
        byteCount += size
        val bytes = ByteArray(size)
        inputStream.read(bytes, 0, size)
        val value = String(bytes, kotlin.text.Charsets.UTF_8).trim()

        // When needsSeparator is true, an element is already written and needs a comma; otherwise the
        // flag is set here.
        if (jsonWriter.needsSeparator) {
            jsonWriter.out.write(",")
        } else {
            jsonWriter.needsSeparator = true
        }
        jsonWriter.out.write(value)
        payloadCount = payloadCount + 1
        return true
    }
}
