/*
 * Queues analytics payloads as JSON bytes and uploads them to an HTTPS endpoint in gzipped
 * batches. DispatchHandler runs on a Looper and sends enqueue messages to performEnqueue and
 * dispatch messages to uploadPayloads. An enqueue can also start an upload once enough payloads
 * are queued. payloadQueue, writeKey, endpoint and handler are lateinit, so they must be assigned
 * before any message arrives. During an upload, PayloadWriter streams queued entries into the
 * request body and counts them, and only that many entries are removed after a successful
 * response.
 */
package analytics

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.os.Process
import app.network.ApiError
import app.network.ApiResponse
import app.network.NetworkClient
import app.network.ResultCode
import events.BasePayload
import util.SingletonHolder
import queue.BatchJsonWriter
import queue.PayloadQueue
import queue.QueueFile
import io.vallavik.sdk.VallavikSdk
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.util.zip.GZIPOutputStream
import javax.net.ssl.HttpsURLConnection

internal class BatchDispatcher(val context: Context) {
    /**
     * Background-priority thread, named for the dispatcher; nothing in this class starts it.
     */
    val dispatcherThread: HandlerThread = HandlerThread("Vallavik-BatchDispatcher", Process.THREAD_PRIORITY_BACKGROUND)
    lateinit var payloadQueue: PayloadQueue
    lateinit var writeKey: String
    lateinit var endpoint: String
    /**
     * Guards the capacity check and eviction in performEnqueue, so concurrent callers do not both
     * evict for the same overflow.
     */
    private val queueLock = Any()
    private val serializer = JsonMapper.DEFAULT
    private val httpClient: NetworkClient = NetworkClient.getInstance(context)
    lateinit var handler: DispatchHandler

    /**
     * Uploads the queued payloads as one gzipped batch of serialized json. If the batch upload is
     * successful, the uploaded payloads are removed from the queue. If unsuccessful, we leave them in the queue.
     */
    fun uploadPayloads() {
        var connection: HttpsURLConnection? = null
        try {
            connection = NetworkClient.openHttpsConnection(UriUtils.buildUri(endpoint))
            // The Authorization header carries the write key followed by "@android".
            connection.setRequestProperty("Authorization", "$writeKey@android")
            connection.setRequestProperty("Content-Encoding", "gzip")
            // A chunk length of 0 selects the default chunk size, so the body length does not have
            // to be known before the batch is written.
            connection.setChunkedStreamingMode(0)
            connection.setDoOutput(true)

            connection.connect()
            // The body is compressed here to match the Content-Encoding header set above.
            val outputStream = GZIPOutputStream(connection.outputStream)
            val jsonWriter = BatchJsonWriter(writeKey, outputStream)
            jsonWriter.beginObject("adNetwork").beginPayloadArray()
            val count: Int
            val writer = PayloadWriter(jsonWriter)
            payloadQueue.forEach(writer)
            jsonWriter.endPayloadArray().endObject().close()
            // Read only after forEach finishes, so it holds exactly the number of entries written
            // into this request.
            count = writer.count
            val responseCode: Int = connection.getResponseCode()
            // Failures while parsing are mapped by type: an IOException becomes a network error,
            // and any other exception becomes a generic internal error.
            val response: ApiResponse<*> = try {
                parseResponse(connection, responseCode)
            } catch (e: Exception) {
                if (e is IOException) ApiResponse.error(ResultCode.NETWORK_ERROR, ApiError(e))
                else ApiResponse.error(ResultCode.INTERNAL_ERROR, ApiError(-1, "Internal Server Error", ApiError.ErrorCode.NOT_DEFINED))
            }


            if (response.isSuccess) {
                // Removes only the entries sent in this batch; entries skipped by the byte cap
                // stay queued for the next call.
                payloadQueue.remove(count)
                // Upload again while payloads are still queued.
                if (payloadQueue.size() > 0) {
                    // Recurses on the same thread, opening a new connection each time, until the
                    // queue is empty or an upload fails.
                    uploadPayloads()
                }
            } else {
                if (response.isNetworkError) {
                    // Leaving payloads in the queue to be retried later.
                    VallavikSdk.log("Error while uploading payloads.")
                } else if ( response.isServerError) {
                    // Leaving payloads in the queue to be retried later.
                    VallavikSdk.log("Server is temporarily unavailable.")
                } else if ( response.isInternalError) {
                    // Internal errors carry their message in errorData, for example the body of a
                    // 400 response.
                    VallavikSdk.log(response.errorData.message)
                }
            }
        } catch (e: IOException) {
            // A failure while connecting or writing the body leaves every queued payload in place.
            VallavikSdk.log("Error while uploading payloads. $e")
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Maps a status code to an ApiResponse. A 400 reads the error body, 500 and 204 count as
     * server errors, other non-2xx codes are internal errors, and 2xx returns the body. For
     * example, 503 is not 500, so it falls into the non-2xx branch and is logged as an internal
     * error.
     */
    private fun parseResponse(connection: HttpsURLConnection, responseCode: Int): ApiResponse<*> {
        if(responseCode == 400){
            val errorStream = NetworkClient.openResponseStream(connection)
            val responseString = InputStreamReader(errorStream).readText()
            return ApiResponse.error(ResultCode.INTERNAL_ERROR, ApiError.create(responseCode,responseString))
        }else if(responseCode == 500){
            return ApiResponse.error(ResultCode.SERVER_ERROR, ApiError(responseCode,"Server Internal Error",ApiError.ErrorCode.NOT_DEFINED))
        }else if(responseCode== 204){
            return ApiResponse.error(ResultCode.SERVER_ERROR, ApiError(responseCode,"No Content",ApiError.ErrorCode.NOT_DEFINED))
        }else if(responseCode !in 200..299){
            return ApiResponse.error(ResultCode.INTERNAL_ERROR, ApiError(responseCode,"Unexpected response code $responseCode",ApiError.ErrorCode.NOT_DEFINED))
        }
        else {
            val responseStream = NetworkClient.openResponseStream(connection)
            val responseString = InputStreamReader(responseStream).readText()
            return ApiResponse.success(responseString)
        }
    }


    internal class DispatchHandler(looper: Looper, private val batchDispatcher: BatchDispatcher) :
        Handler(looper) {

       /**
        * DISPATCH_QUEUE uploads only when entries are queued, DISPATCH_ENQUEUE expects a
        * BasePayload in msg.obj, and any other code throws.
        */
       override fun handleMessage(msg: Message) {
            when (msg.what) {
                DISPATCH_QUEUE -> {
                    if ( batchDispatcher.payloadQueue.size() > 0) {
                        batchDispatcher.uploadPayloads()
                    }
                }
                DISPATCH_ENQUEUE -> {


                   batchDispatcher.performEnqueue(msg.obj as BasePayload )
                }else -> throw AssertionError("Unknown dispatcher message ${msg.what}")
            }
        }



    }
    /**
     * Serializes one payload, evicting a queue entry first if the queue is full, then uploads once
     * the batch count is reached.
     */
    fun performEnqueue(payload: BasePayload) {
        // Attempt to evict an item from the queue if we are at/over capacity.
        if (payloadQueue.size() >= MAX_QUEUE_SIZE) {
            synchronized(queueLock) {
                // Rechecked under the lock because another caller may already have evicted after
                // the unlocked check.
                if (payloadQueue.size() >= MAX_QUEUE_SIZE) {
                    try {
                        payloadQueue.remove(1)
                    } catch (e: IOException) {
                        // If eviction fails, the new payload is dropped rather than growing the
                        // queue past its cap.
                        return
                    }
                }
            }
        }
        try {
            // The userId key is stripped before serialization, so it never reaches the queue.
            payload.remove("userId")
            val out = ByteArrayOutputStream()
            serializer.toJson(payload, OutputStreamWriter(out))
            val payloadJSONBytes = out.toByteArray()

            // An empty result or one over 32000 bytes is logged and not queued.
            if (payloadJSONBytes.isEmpty() || payloadJSONBytes.size > MAX_REQUEST_SIZE) {
                throw IOException("Could not serialize payload $payload")
            }
            payloadQueue.add(payloadJSONBytes)
         } catch (e: IOException) {
            VallavikSdk.logError(e,"performEnqueue error")
            return
        }
        VallavikSdk.log("${payloadQueue.size()} elements in the queue. $MAX_BATCH_SIZE")
        // Check if we've reached the maximum payload count.
        if (payloadQueue.size() >= MAX_BATCH_SIZE) {
            if (payloadQueue.size() > 0) {
                uploadPayloads()
            }
        }
    }

    /**
     * Writes queued entries into the open JSON array and tracks their total bytes and count for
     * the current batch.
     */
    internal class PayloadWriter(private val writer: BatchJsonWriter) : PayloadQueue.ElementReader {
        private var totalBytes: Int = 0
        var count = 0

        // Called for each queued payload; stops writing once the batch would exceed MAX_BATCH_SIZE_IN_BYTES.
        override fun writeEntry(input: InputStream, length: Int): Boolean {
            // Stop if the batch would get too big
            if (totalBytes + length > MAX_BATCH_SIZE_IN_BYTES) {
                // Example: with 474000 bytes written, a 2000-byte entry gives 476000, which
                // exceeds 475000, so writing stops and the entry waits for the next batch.
                return false
            }
            totalBytes += length
            val buffer = ByteArray(length)
            input.read(buffer, 0, length)
            val element = String(buffer, Charsets.UTF_8).trim()

            // The flag lives on the shared writer, so only the first element is written without a
            // leading comma.
            if (writer.needsSeparator) {
                writer.out.write(",")
            } else {
                writer.needsSeparator = true
            }
            writer.out.write(element)
            count++
            return true
        }
    }

    /**
     * Provides a single shared instance, built from a Context through the constructor reference.
     */
    companion object : SingletonHolder<BatchDispatcher, Context>(::BatchDispatcher) {

        /**
         * Method for opening a new [QueueFile] for disk persistence.
         */
        fun createQueueFile(location: File, fileName: String): QueueFile {
            // If the containing folder can't be created, we're out of luck. isDirectory() is checked last
            // in case the directory was created in the meantime.
            if (!location.exists() && !location.mkdir() && !location.isDirectory) {
                throw IOException("Could not create directory at $location")
            }

            // Try to create the file.
            var queueFile = File(location, fileName)
            try {
                // On an IOException, the file is deleted and opened once more; a second failure
                // propagates to the caller.
                return QueueFile(queueFile)
            } catch (ignored: IOException) {
                // The file can't be opened -- delete it and try again.
                if (!queueFile.delete()) {
                    throw IOException("Could not create queue file $fileName in $location")
                }
                return QueueFile(queueFile)
            }
        }

        /**
         * Message codes matched by DispatchHandler.handleMessage.
         */
        internal const val DISPATCH_QUEUE = 1
        internal const val DISPATCH_ENQUEUE = 2

        private const val MAX_BATCH_SIZE = 20 // payload count that triggers an upload
        private const val MAX_REQUEST_SIZE = 32000 // max 32000 bytes per payload
        private const val MAX_QUEUE_SIZE = 1000 // max 1000 payloads in the queue
        internal const val MAX_BATCH_SIZE_IN_BYTES = 475000 // max 475KB of data per batch

    }
}
