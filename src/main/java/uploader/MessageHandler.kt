/*
 * Runs on the given looper. Each ENQUEUE message carries a payload, which is serialized to JSON
 * through the dispatcher's cartographer and appended to its payload queue. The upload starts once
 * the queue holds at least 20 entries.
 */
package uploader

import android.os.Handler
import android.os.Looper
import android.os.Message
import events.BasePayload
import io.vallavik.sdk.VallavikSdk
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStreamWriter

/** Queues the payloads that [dispatcher] is handed and uploads them 20 at a time. */
class MessageHandler(looper: Looper, private val dispatcher: PayloadDispatcher) : Handler(looper) {

    override fun handleMessage(msg: Message) {
        if (msg.what != ENQUEUE) throw AssertionError("Unknown dispatcher message ${msg.what}")
        val payload = msg.obj as BasePayload
        try {
            val out = ByteArrayOutputStream()
            dispatcher.cartographer.toJson(payload, OutputStreamWriter(out))
            dispatcher.payloadQueue.add(out.toByteArray())
        } catch (e: IOException) {
            VallavikSdk.logError(e, "Could not add payload $payload to queue.")
            // A payload that fails to serialize or queue is dropped, and the size check below is
            // skipped.
            return
        }
        if (dispatcher.payloadQueue.size() >= FLUSH_QUEUE_SIZE) dispatcher.upload()
    }

    internal companion object {
        const val ENQUEUE = 2
        const val FLUSH_QUEUE_SIZE = 20
    }
}
