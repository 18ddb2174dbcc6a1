/*
 * Calls must go in order: beginObject, beginPayloadArray, the payloads written to out,
 * endPayloadArray, endObject, then close, which flushes the buffered UTF-8 writer into the stream.
 * For example, write key k with an empty array gives {"writeKey":"k","batch":[]}.
 */
package queue

import org.json.JSONObject.quote
import java.io.BufferedWriter
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.io.Writer

/**
 * Writes an upload body, `{"writeKey":"…","<name>":[<payload>,…]}`, where the payloads are
 * already serialized JSON written straight to [out].
 */
class BatchJsonWriter(private val writeKey: String, stream: OutputStream) {
    val out: Writer = BufferedWriter(OutputStreamWriter(stream, Charsets.UTF_8))

    /** True once a payload is written, so the next one needs a comma before it. */
    var needsSeparator = false
    private var arrayName = "batch"

    /** Opens the body; [name] names its payload array, "batch" when null. */
    fun beginObject(name: String?): BatchJsonWriter {
        if (name != null) arrayName = name
        // quote escapes the write key and wraps it in double quotes, so any characters in it stay
        // valid JSON.
        out.write("{\"writeKey\":" + quote(writeKey))
        return this
    }

    fun beginPayloadArray(): BatchJsonWriter {
        // Resets needsSeparator so the first payload in this array has no leading comma.
        out.write("," + quote(arrayName) + ":[")
        needsSeparator = false
        return this
    }

    fun endPayloadArray(): BatchJsonWriter {
        out.write("]")
        return this
    }

    fun endObject(): BatchJsonWriter {
        out.write("}")
        return this
    }

    fun close() = out.close()
}
