/*
 * Uploads queued analytics payloads to the endpoint from a dedicated background thread. The visit
 * methods only post each payload to a MessageHandler on that thread as an ENQUEUE message.
 * upload() streams queued entries as one gzipped JSON batch over HTTPS POST, maps the response
 * code to an ApiResponse, and on success drops exactly the uploaded entries from the queue head,
 * repeating while entries remain. FACTORY builds an instance from Analytics settings, backing it
 * with a disk queue when the queue file can be opened or recreated, else with a memory queue.
 */
package uploader

import android.content.Context
import android.os.HandlerThread
import android.os.Process
import analytics.Analytics
import analytics.JsonMapper
import analytics.UriUtils
import app.network.NetworkClient
import app.network.ApiError
import app.network.ApiResponse
import app.network.ResultCode
import events.IdentifyPayload
import events.PayloadVisitor
import events.ScreenPayload
import events.TrackPayload
import io.vallavik.sdk.VallavikSdk
import queue.DiskQueue
import queue.BatchJsonWriter
import queue.MemoryQueue
import queue.PayloadQueue
import queue.QueueFile
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.util.zip.GZIPOutputStream
import javax.net.ssl.HttpsURLConnection

/**
 * PayloadDispatcher is a `PayloadVisitor` which uploads queued payloads to the server.
 * Payloads are handed to a handler running on a background thread.
 */
class PayloadDispatcher(
    private val context: Context,
    private val writeKey: String,
    private val endpoint: String,
    private val bundleIntegrations: Map<String, Boolean>,
    internal val payloadQueue: PayloadQueue,
    internal val cartographer: JsonMapper,
) : PayloadVisitor<Void>() {
    private val httpClient: NetworkClient = NetworkClient.getInstance(context)
    private val lock: Any = Any()
    /**
     * Assigned once in init, after the dispatcher thread has started.
     */
    private val handler : MessageHandler

    init {
        // Setup handlers.
        val dispatcherThread =
            HandlerThread(
                "Vallavik-VallavikDispatcher",
                Process.THREAD_PRIORITY_BACKGROUND
            )
        // The thread must be started before its looper is read; an unstarted HandlerThread has no
        // looper to give the handler.
        dispatcherThread.start()
        handler =
            MessageHandler(
                dispatcherThread.looper, this
            )
    }

    // Each payload is handed to the background handler as an ENQUEUE message.
    override fun visitTrack(track: TrackPayload) {
        handler.sendMessage(
            handler.obtainMessage(MessageHandler.ENQUEUE, track)
        )
    }

    override fun visitIdentify(identify: IdentifyPayload) {
        handler.sendMessage(
            handler.obtainMessage(MessageHandler.ENQUEUE, identify)
        )
    }

    override fun visitScreen(screen: ScreenPayload) {
        handler.sendMessage(
            handler.obtainMessage(
                MessageHandler.ENQUEUE,
                screen
            )
        )
    }

    public fun upload() {
        VallavikSdk.log("Uploading payloads in queue to Vallavik. $endpoint")
        // Nullable so the finally block can disconnect only a connection that was actually opened.
        var connection: HttpsURLConnection? = null
        try {
            val url = UriUtils.buildUri(endpoint)
            connection = NetworkClient.openHttpsConnection(url)
            // The header value is the write key followed by "@android".
            connection.setRequestProperty("Authorization", "$writeKey@android")
            connection.setRequestProperty("Content-Encoding", "gzip")
            // Chunk length 0 selects the default chunk size; the body length is unknown in advance
            // because entries are streamed straight from the queue.
            connection.setChunkedStreamingMode(0)
            connection.setDoOutput(true) // Also implies using POST.
            connection.connect()

            // The body is gzip-compressed to match the Content-Encoding header set above.
            val stream = GZIPOutputStream(connection.getOutputStream())
            // Opens the outer object and the payload array; PayloadWriter then appends each raw
            // entry into this array, adding commas between them.
            val writer = BatchJsonWriter(writeKey, stream).beginObject(null).beginPayloadArray()
            val appender = PayloadWriter(writer)
            // PayloadWriter refuses an entry once the batch would pass MAX_BATCH_SIZE_IN_BYTES, so
            // a large queue may be sent over several requests.
            payloadQueue.forEach(appender)
            // The batch is closed before the response code is read, since the request body has to
            // be complete first.
            writer.endPayloadArray().endObject().close()
            // Number of entries actually written; handleResult removes exactly this many from the
            // queue head.
            val size = appender.payloadCount

            // Response Handling
            val code = connection.getResponseCode()
            // A 400 yields INTERNAL_ERROR with the body parsed. A 500 or 204 yields SERVER_ERROR,
            // any other code outside 2xx INTERNAL_ERROR, and a 2xx success.
            val result = handleResponse(code, connection)

            handleResult(result, size)
        } catch (e: IOException) {
            // A failure while connecting or writing leaves the queue untouched, because entries
            // are only removed in handleResult.
            VallavikSdk.log("Error while uploading payloads. $e")
        } finally {
            // Runs on success and on failure, so the connection is released either way.
            connection?.disconnect()
        }
    }

    /**
     * HTTP_NO_CONTENT is matched before the 2xx range check, so 204 counts as an error while 201
     * returns its body as success. Any exception while reading the body becomes NETWORK_ERROR if
     * it is an IOException, otherwise INTERNAL_ERROR with code -1.
     */
    private fun handleResponse(responseCode: Int, connection: HttpsURLConnection) : ApiResponse<String>{
        return try  {
            when (responseCode) {
                HttpsURLConnection.HTTP_BAD_REQUEST -> {
                    val response = InputStreamReader(NetworkClient.openResponseStream(connection)).readText()
                    ApiResponse.error(ResultCode.INTERNAL_ERROR, ApiError.create(responseCode, response))
                }

                HttpsURLConnection.HTTP_INTERNAL_ERROR -> ApiResponse.error(
                    ResultCode.SERVER_ERROR,
                    ApiError(responseCode, "Server Internal Error", ApiError.ErrorCode.NOT_DEFINED)
                )

                HttpsURLConnection.HTTP_NO_CONTENT -> ApiResponse.error(
                    ResultCode.SERVER_ERROR,
                    ApiError(responseCode, "No Content", ApiError.ErrorCode.NOT_DEFINED)
                )

                // Example: 404 yields INTERNAL_ERROR with the message "Unexpected response code
                // 404".
                !in 200..299 -> ApiResponse.error(
                    ResultCode.INTERNAL_ERROR,
                    ApiError(responseCode, "Unexpected response code $responseCode", ApiError.ErrorCode.NOT_DEFINED)
                )

                else -> {
                    val response = InputStreamReader(NetworkClient.openResponseStream(connection)).readText()
                    ApiResponse.success(response)
                }
            }
        } catch(exception: Exception) {
            if (exception is IOException){
                ApiResponse.error(ResultCode.NETWORK_ERROR, ApiError(exception))
            } else {
                ApiResponse.error(ResultCode.INTERNAL_ERROR, ApiError(-1, "Internal Server Error", ApiError.ErrorCode.NOT_DEFINED))
            }
        }
    }

    /**
     * On success, e.g. 3 entries sent from a queue of 5, removes 3 and calls upload() again for
     * the 2 left, recursing until the queue is empty. Every error branch only logs and leaves the
     * entries queued.
     */
    private fun handleResult(result: ApiResponse<String>, count: Int) {
        if(result.isSuccess) {
            payloadQueue.remove(count)

            // Log successful flush.
            VallavikSdk.log(
                "Uploaded " + count + " payloads - result = " + result.data + ". " + payloadQueue.size() + " remain in the queue."
            )

            // Re-enter this method to ensure the queue was actually drained
            if (payloadQueue.size() > 0) upload()
        } else if(result.isNetworkError) {
            VallavikSdk.log(
                "Error while uploading payloads."
            )
        } else if(result.isServerError) {
            VallavikSdk.log(
                "Server is temporarily unavailable."
            )
        } else if(result.isInternalError) {
            VallavikSdk.log(
                "${ result.errorData.message }"
            )
        }
    }

    companion object {
        /**
         * Creates the dispatcher from the Analytics context, write key, endpoint, tag, enabled
         * integrations and mapper.
         */
        val FACTORY: PayloadVisitor.IntegrationFactory =
            object : PayloadVisitor.IntegrationFactory {
                override fun create(analytics: Analytics): PayloadDispatcher {
                    var payloadQueue: PayloadQueue
                    val context = analytics.context
                    val writeKey = analytics.writeKey
                    val endpoint = analytics.endpoint
                    val tag = analytics.tag
                    val integrations: MutableMap<String, Boolean> =
                        analytics.getEnabledIntegrations()
                    val cartographer = analytics.cartographer
                    try {
                        // Queue files live in an app-private directory.
                        val parent: File = context.getDir("vallavik-disk-queue", Context.MODE_PRIVATE)
                        // Throws only when the directory is absent, cannot be created and is not a
                        // directory.
                        if (!parent.exists() && !parent.mkdir() && !parent.isDirectory()) {
                            throw IOException("Could not create directory at $parent")
                        }
                        // The queue file is named by the tag, so each tag gets its own file.
                        val queueFile = File(parent, tag)
                        try {
                            // If the existing file cannot be opened as a QueueFile, it is deleted
                            // and recreated once; a failed delete or a second failure reaches the
                            // outer catch.
                            payloadQueue = DiskQueue(QueueFile(queueFile))
                        } catch (ignored: IOException) {
                            // Cannot reuse QueueFile. Delete and start over.
                            if (!queueFile.delete()) {
                                throw IOException("Could not create queue file $tag in $parent.")
                            }
                            payloadQueue = DiskQueue(QueueFile(queueFile))
                        }
                    } catch (e: IOException) {
                        VallavikSdk.logError(
                            e,
                            "Could not create disk queue. Falling back to memory queue."
                        )
                        // Any IOException while setting up the disk queue falls back to a
                        // MemoryQueue, so creation still succeeds.
                        payloadQueue = MemoryQueue()
                    }
                    return PayloadDispatcher(
                        context,
                        writeKey,
                        endpoint,
                        integrations,
                        payloadQueue,
                        cartographer
                    )
                }

                override fun initialize() {}

                // Key identifying this integration.
                override fun key(): String = "vallavik.io"
            }
    }
}
