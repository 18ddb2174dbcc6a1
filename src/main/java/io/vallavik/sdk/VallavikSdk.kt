/*
 * Starts the SDK and connects it to its remote services. start gets the shared VallavikSdk
 * instance and rejects an empty write key. It then loads or creates persisted traits that carry an
 * anonymous id and builds an analytics context describing the app, device, OS, screen and session.
 * With that it creates the Analytics object, looks up the public IP through a trace request, and
 * finally loads a container from the ad network endpoint. initContainer reads the environment and
 * analytics fields, so start must assign both before calling it. The private request helper turns
 * each HTTPS response or exception into an ApiResponse rather than letting it escape.
 */
package io.vallavik.sdk

import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.Build
import com.google.gson.Gson
import container.Container
import util.Logger
import util.SingletonHolder
import util.DateUtils
import analytics.AdNetwork
import analytics.Analytics
import analytics.AppConfig
import analytics.BatchDispatcher
import analytics.DeviceUtils
import analytics.UriUtils
import app.network.ApiError
import app.network.ApiResponse
import app.network.NetworkClient
import app.network.ResultCode
import uploader.PayloadDispatcher
import uploader.AnalyticsContext
import uploader.Options
import events.Traits
import queue.DiskQueue
import queue.MemoryQueue
import java.io.IOException
import java.io.InputStreamReader
import java.io.StringReader
import java.util.Collections
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.HttpsURLConnection
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Holds the per-instance state that start fills in; constructing it with a context that lacks the
 * internet permission fails immediately.
 */
class VallavikSdk(private val context: Context) {

  /**
   * Assigned by start before initContainer runs, and initContainer reads it; any read before that
   * throws UninitializedPropertyAccessException.
   */
  private lateinit var analytics: Analytics
  /**
   * Set at the top of start; initContainer later reads both adNetworkUrl and analyticsUrl from it.
   */
  lateinit var environment: AppConfig.Environment


  init {
    // Runs on every construction, so getInstance throws IllegalArgumentException when the
    // permission is missing.
    if (!DeviceUtils.hasInternetPermission(context)) {
      throw IllegalArgumentException("INTERNET permission is required.")
    }
  }
  /**
   * SingletonHolder receives the constructor reference, and start obtains its instance through
   * getInstance(context).
   */
  companion object : SingletonHolder<VallavikSdk, Context>(::VallavikSdk) {

    internal val logger = Logger(Logger.Level.DEBUG)

    /**
     * Returns whatever initContainer returns; throws IllegalStateException for an empty API key
     * and ClassCastException if the application context is not an Application.
     */
    suspend fun start(context: Context, config: AppConfig): Outcome<List<Any>?>? {
      val sdk = getInstance(context)
      sdk.environment = config.environment
      val writeKey = config.apiKey
      if (writeKey.isEmpty()) {
        throw IllegalStateException("Couldn't start VallavikSDK without writeKey.Please make sure vallavik_write_key is not empty in your string resource")
      }
      val endpoint = sdk.environment.analyticsUrl
      val application = sdk.context.applicationContext as Application

      val options = Options(ConcurrentHashMap(), ConcurrentHashMap())
      // Iterates over a copy so writes into integrations do not disturb the iteration. The
      // "vallavik.io" key may never appear, whatever its value.
      for ((key, value) in LinkedHashMap(options.integrations)) {
        // Boolean entries keep their value, while every other value is replaced by true.
        if (value is Boolean) {
          if ("vallavik.io" == key) {
            throw IllegalArgumentException("Vallavik integration cannot be enabled or disabled.")
          }
          options.integrations[key] = value
          continue
        }
        if ("vallavik.io" == key) {
          throw IllegalArgumentException("Vallavik integration cannot be enabled or disabled.")
        }
        options.integrations[key] = true
      }

      // Reuse the persisted traits, or create new ones with a fresh anonymous id
      val traitsCache = Traits.Cache(application, writeKey)
      // The && short-circuits, so the block runs only when the key exists; a stored value that
      // fails to parse yields false, and a fresh set of traits is then created.
      val hasStoredTraits = traitsCache.preferences.contains(traitsCache.key) && run {
        if (traitsCache.value == null) {
          val json = traitsCache.preferences.getString(traitsCache.key, null)
          if (json != null) {
            try {
              traitsCache.value = Traits(traitsCache.mapper.fromJson(json).toMutableMap())
            } catch (e: IOException) {
              return@run false
            }
          }
        }
        traitsCache.value != null
      }
      if (!hasStoredTraits) {
        // The new traits hold only an anonymousId, e.g. a random UUID string, and are persisted
        // before being read back below.
        val newTraits = Traits(LinkedHashMap())
        val anonymousId = UUID.randomUUID().toString()
        newTraits.delegate["anonymousId"] = anonymousId
        traitsCache.save(newTraits)
      }
      // Repeats the lazy load, so traits just saved above are still picked up when the cache value
      // is null; an IOException yields null here.
      val cachedTraits = run {
        if (traitsCache.value == null) {
          val json = traitsCache.preferences.getString(traitsCache.key, null)
          if (json != null) {
            try {
              traitsCache.value = Traits(traitsCache.mapper.fromJson(json).toMutableMap())
            } catch (e: IOException) {
              return@run null
            }
          }
        }
        traitsCache.value
      }
      // Throws NullPointerException if no traits could be loaded or parsed.
      val traits = cachedTraits!! as Traits

      // Builds the context while holding the lock on the AnalyticsContext companion object.
      val analyticsContext = synchronized(AnalyticsContext.Companion) {
        val created = AnalyticsContext(ConcurrentHashMap())
        created.putApp(application)
        // Stores an unmodifiable copy, so later changes to the cached traits do not appear in this
        // context.
        created.delegate["traits"] = Traits(Collections.unmodifiableMap(LinkedHashMap(traits)))
        created.putDevice(true)
        val library = LinkedHashMap<String, Any?>()
        library["name"] = "vallavik-universal-sdk"
        library["version"] = "0.1.6"
        created.delegate["library"] = library
        // Joins language and country, e.g. "en" and "US" give "en-US"; an empty country gives
        // "en-".
        created.put("locale", Locale.getDefault().language + '-' + Locale.getDefault().country)
        created.putNetwork(application)
        val os = LinkedHashMap<String, Any?>()
        os["name"] = "Android"
        os["version"] = Build.VERSION.RELEASE
        created.delegate["os"] = os
        val screen = LinkedHashMap<String, Any?>()
        val displayMetrics = application.resources.displayMetrics
        screen["density"] = displayMetrics.density.toString()
        screen["height"] = displayMetrics.heightPixels.toString()
        screen["width"] = displayMetrics.widthPixels.toString()
        created.delegate["screen"] = screen
        val sessionId = UUID.randomUUID().toString()
        val startedAt = DateUtils.format(Date(System.currentTimeMillis()))
        created.delegate["session"] = mapOf("id" to sessionId, "startedAt" to startedAt)
        created.putExtras(application)
        // Takes the user agent from the http.agent system property, which may be null.
        AnalyticsContext.putUndefinedIfNull(created, "userAgent", System.getProperty("http.agent"))
        AnalyticsContext.putUndefinedIfNull(created, "timezone", TimeZone.getDefault().id)
        created
      }

      // Uses reflection to check for the Play Services class, so advertising ID collection runs
      // only when that class is present.
      val hasAdvertisingIdClient = try {
        Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")
        true
      } catch (e: ClassNotFoundException) {
        false
      }
      if (hasAdvertisingIdClient) {
        // Fire-and-forget: the scope is not kept or awaited, so the advertising ID may be stored
        // after start has already returned.
        CoroutineScope(Dispatchers.IO).launch {
          analyticsContext.collectAdvertisingId(sdk.context)
        }
      } else {
        log("Not collecting advertising ID because com.google.android.gms.ads.identifier.AdvertisingIdClient was not found on the classpath.")
      }

      val factories = arrayListOf(PayloadDispatcher.FACTORY)
      val analytics = Analytics(
        sdk.context, writeKey, endpoint, writeKey, factories, analyticsContext,
        true, options, ArrayList(), emptyMap(), traitsCache
      )

      // Resolve the public IP from the trace endpoint and store it in the analytics context
      val httpClient = NetworkClient.getInstance(analytics.context)
      // request does blocking network I/O on the calling coroutine's thread. If this call fails,
      // the ip field is simply left unset and start goes on.
      val traceResponse = request<String>(
        httpClient,
        UriUtils.buildUri(System.getProperty("io.vallavik.sdk.traceUrl", "https://1.1.1.1"), "cdn-cgi", "trace")
      )
      val trace = traceResponse.data
      if (traceResponse.isSuccess && trace != null) {
        val ipLine = StringReader(trace).readLines().firstOrNull { it.startsWith("ip=") }
        if (ipLine != null) {
          val ip = ipLine.split("=")[1]
          analytics.analyticsContext.delegate["ip"] = ip
        }
      }
      // Must be set before initContainer, which reads analytics.analyticsContext.
      sdk.analytics = analytics

      // Prefer the configured container, falling back to the write key
      val containerId = config.containerId
      // initContainer returns a non-null Outcome on every path, so an Error for the container id
      // is returned as is, and the write key is tried only when containerId is null.
      if (containerId != null) {
        sdk.initContainer(containerId)?.let { return it }
      }
      return sdk.initContainer(writeKey)
    }

    /**
     * T is reified so the body can compare T::class with String at runtime.
     */
    private inline fun <reified T : Any> request(
      connectionFactory: NetworkClient,
      uri: Uri,
      queryParams: Map<String, String> = emptyMap(),
      requestHeaders: Map<String, String> = emptyMap()
    ): ApiResponse<T> {
      val builder = uri.buildUpon()
      for ((key, value) in queryParams) {
        builder.appendQueryParameter(key, value)
      }
      val requestUri = builder.build()
      var connection: HttpsURLConnection? = null
      try {
        // An IOException from opening or connecting is caught by the outer catch as NETWORK_ERROR
        // with code -1.
        connection = connectionFactory.createConnection(requestUri)
        for ((key, value) in requestHeaders) {
          connection.setRequestProperty(key, value)
        }
        connection.connect()
        val responseCode = connection.responseCode
        // A 400 body is parsed into an ApiError. A 500 or 204 is reported as SERVER_ERROR without
        // reading the body. Any other code outside 2xx is an error; a 2xx is success.
        return try {
          when (responseCode) {
            400 -> {
              val body = InputStreamReader(NetworkClient.openResponseStream(connection)).readText()
              ApiResponse.error(ResultCode.INTERNAL_ERROR, ApiError.create(responseCode, body))
            }
            500 -> ApiResponse.error(
              ResultCode.SERVER_ERROR,
              ApiError(responseCode, "Server Internal Error", ApiError.ErrorCode.NOT_DEFINED)
            )
            204 -> ApiResponse.error(
              ResultCode.SERVER_ERROR,
              ApiError(responseCode, "No Content", ApiError.ErrorCode.NOT_DEFINED)
            )
            !in 200..299 -> ApiResponse.error(
              ResultCode.INTERNAL_ERROR,
              ApiError(responseCode, "Unexpected response code $responseCode", ApiError.ErrorCode.NOT_DEFINED)
            )
            else -> {
              val body = InputStreamReader(NetworkClient.openResponseStream(connection)).readText()
              val gson = Gson()
              // For String the raw body is returned unparsed; any other T is parsed by Gson, and a
              // parse exception that is not an IOException ends as INTERNAL_ERROR with code -1.
              if (T::class == String::class) {
                ApiResponse.success(body as T)
              } else {
                ApiResponse.success(gson.fromJson(body, T::class.java))
              }
            }
          }
        } catch (e: Exception) {
          // IOExceptions raised while reading the body become NETWORK_ERROR; everything else
          // becomes a generic INTERNAL_ERROR.
          if (e is IOException) {
            ApiResponse.error(ResultCode.NETWORK_ERROR, ApiError(e))
          } else {
            ApiResponse.error(
              ResultCode.INTERNAL_ERROR,
              ApiError(-1, "Internal Server Error", ApiError.ErrorCode.NOT_DEFINED)
            )
          }
        }
      } catch (e: IOException) {
        return ApiResponse.error(
          ResultCode.NETWORK_ERROR,
          ApiError(-1, e.toString(), ApiError.ErrorCode.NOT_DEFINED)
        )
      } finally {
        // Runs on every path, including after the return statements above.
        connection?.disconnect()
      }
    }

    fun log(format: String, vararg args: Any?) {
      logger.log(format, args)
    }

    fun logError(error: Exception, format: String, vararg args: Any?) {
      logger.log(error, format, args)
    }

  }

  /**
   * Loads the container for the given key into AdNetwork and sets up the batch dispatcher; on
   * success it reports Success(null) rather than the container.
   */
  private suspend fun initContainer(writeKey: String): Outcome<List<Any>?>? {
    val adNetwork = AdNetwork.getInstance(context)
    val analyticsContext = analytics.analyticsContext

    // The block runs the request synchronously and resumes exactly once in each branch.
    val result = suspendCancellableCoroutine<Outcome<Container>> { continuation ->
      val httpClient = NetworkClient.getInstance(context)
      val endpoint = environment.adNetworkUrl
      val response = request<Container>(
        httpClient,
        UriUtils.buildUri(endpoint, "container", writeKey)
      )
      if (response.isSuccess) {
        val container = response.data
        if (container != null) {
          adNetwork.container = container
          val batchDispatcher = BatchDispatcher.getInstance(context)
          val analyticsUrl = environment.analyticsUrl
          batchDispatcher.writeKey = writeKey
          batchDispatcher.endpoint = analyticsUrl
          // Fall back to an in-memory queue when the disk queue cannot be opened
          batchDispatcher.payloadQueue = try {
            val folder = batchDispatcher.context.getDir("vallavik-disk-queue", Context.MODE_PRIVATE)
            DiskQueue(BatchDispatcher.createQueueFile(folder, writeKey + "-adnetwork"))
          } catch (e: IOException) {
            MemoryQueue()
          }
          // Starts the dispatcher thread only when it is not alive, then builds the handler on
          // that thread's looper.
          if (!batchDispatcher.dispatcherThread.isAlive) {
            batchDispatcher.dispatcherThread.start()
            val looper = batchDispatcher.dispatcherThread.looper
            batchDispatcher.handler = BatchDispatcher.DispatchHandler(looper, batchDispatcher)
          }
          continuation.resume(Outcome.Success(container))
        } else {
          continuation.resume(Outcome.Error("Init Container without response data"))
        }
      } else {
        continuation.resume(Outcome.Error("Couldn't init container. Error: " + response.errorData.message))
      }
    }

    // The container itself is dropped here; callers only learn about success, or receive the error
    // message.
    return when (result) {
      is Outcome.Success -> Outcome.Success(null)
      is Outcome.Error -> Outcome.Error(result.error)
    }
  }

}
