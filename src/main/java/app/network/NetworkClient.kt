/*
 * Builds HTTPS GET connections with fixed timeouts, a gzip request and a User-Agent made from the
 * app package and the device, and opens their response bodies. One instance per process comes
 * through SingletonHolder, built from a Context. openHttpsConnection rejects any URL that does not
 * yield an HTTPS connection. openResponseStream chooses the body or error stream and unwraps gzip.
 */
package app.network

import analytics.DeviceUtils
import android.content.Context
import android.net.Uri
import android.os.Build
import analytics.ContextHost
import util.SingletonHolder
import java.io.InputStream
import java.net.URL
import java.util.Locale
import java.util.zip.GZIPInputStream
import javax.net.ssl.HttpsURLConnection

/**
 * Shared HTTP client instance.
 */
internal class NetworkClient(context: Context) {

    private val contextHost: ContextHost = ContextHost.getInstance(context)
    /**
     * Both timeouts are in milliseconds, so each is 10 seconds.
     */
    private val connectTimeout = 10000
    private val readTimeout = 10000

    fun createConnection(uri: Uri): HttpsURLConnection {
        val connection = openHttpsConnection(uri)
        connection.apply {
            instanceFollowRedirects = true
            // The this@NetworkClient qualifier is needed because inside apply the bare names
            // resolve to the connection's own timeout properties.
            connectTimeout = this@NetworkClient.connectTimeout
            readTimeout = this@NetworkClient.readTimeout
            requestMethod = "GET"

            setRequestProperty("Accept-Encoding", "gzip")
            val packageInfo = DeviceUtils.getPackageInfo(contextHost.context)
            // A null package name or version name falls back to UNKNOWN. The rest follows the form
            // package/version, then the kit name, the Android release, language-country, the model
            // and the build id.
            setRequestProperty("User-Agent", "${packageInfo.packageName
                    ?: "UNKNOWN"}/${packageInfo.versionName
                    ?: "UNKNOWN"} ExampleMobileKit/0.1.6 (Linux; U; Android ${Build.VERSION.RELEASE}; ${Locale.getDefault().language}-${Locale.getDefault().country}; ${Build.MODEL} Build/${Build.ID})")
        }

        return connection
    }

    // Singleton access, built through the constructor reference
    companion object : SingletonHolder<NetworkClient, Context>(::NetworkClient) {

        @JvmStatic
        fun openHttpsConnection(uri: Uri): HttpsURLConnection {
            val connection = URL(uri.toString()).openConnection()
            // URL.openConnection returns an HttpsURLConnection only for the https scheme. An http
            // URI gets a plain connection and is rejected, with the URI appended to the message.
            if (connection !is HttpsURLConnection) {
                throw IllegalArgumentException("The scheme of the server url must be https." + uri)
            } else {
                return connection
            }
        }

        @JvmStatic
        fun openResponseStream(connection: HttpsURLConnection): InputStream {
            // Reading responseCode sends the request if it has not been sent yet. Codes from 400
            // up are read from errorStream.
            val inputStream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
            val contentEncodings = connection.headerFields["Content-Encoding"]
            // The match ignores case and checks every header value, so "GZIP" is unwrapped too. A
            // missing header gives null, and the raw stream is returned.
            return if (contentEncodings?.any { it.equals("gzip", ignoreCase = true) } == true) {
                GZIPInputStream(inputStream)
            } else inputStream
        }
    }
}
