/*
 * Tests NetworkClient's connection setup and response reading. The answered helper builds a fake
 * HTTPS connection with a fixed status, fixed bodies and optional gzip, so no request leaves the
 * test.
 */
package app.network

import analytics.UriUtils
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream
import java.net.URL
import java.util.zip.GZIPOutputStream
import javax.net.ssl.HttpsURLConnection

/** The network helpers. */
@RunWith(RobolectricTestRunner::class)
class NetworkClientTest {
    /** A connection that answers [code] with "ok" as its body and "refused" as its error body. */
    private fun answered(code: Int, gzip: Boolean) = object : HttpsURLConnection(URL("https://tags.example/")) {
        // Gzips the text when gzip is set, so the client has to unwrap it; otherwise it returns
        // the plain bytes.
        private fun body(text: String) =
            if (!gzip) text.byteInputStream()
            else ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(text.toByteArray()) } }
                .toByteArray().inputStream()
        override fun getResponseCode() = code
        override fun getInputStream() = body("ok")
        override fun getErrorStream() = body("refused")
        // This header is what marks the body as gzipped in the fake connection.
        override fun getHeaderFields() = if (gzip) mapOf("Content-Encoding" to listOf("gzip")) else emptyMap()
        override fun getCipherSuite() = ""
        override fun getLocalCertificates() = null
        override fun getServerCertificates() = emptyArray<java.security.cert.Certificate>()
        override fun disconnect() {}
        override fun usingProxy() = false
        override fun connect() {}
    }

    @Test
    fun createConnectionSetsTimeoutsGzipAndUserAgent() {
        val uri = UriUtils.buildUri("https://tags.example/v1", "container", "a/b")
        val connection = NetworkClient.getInstance(RuntimeEnvironment.getApplication()).createConnection(uri)
        // buildUri must join the base, "container" and "a/b" into one path.
        assertEquals("https://tags.example/v1/container/a/b", connection.url.toString())
        // Both timeouts are expected at ten seconds, given in milliseconds.
        assertEquals(listOf(10000, 10000), listOf(connection.connectTimeout, connection.readTimeout))
        assertEquals("GET", connection.requestMethod)
        assertEquals("gzip", connection.getRequestProperty("Accept-Encoding"))
        // Only the prefix is fixed, since the Android release after it comes from the runtime.
        assertTrue(connection.getRequestProperty("User-Agent").startsWith("io.vallavik.example/1.0 ExampleMobileKit/0.1.6 (Linux; U; Android "))
    }

    @Test
    fun openResponseStreamUnwrapsGzipAndReadsTheErrorBodyFrom400() {
        val read = { code: Int, gzip: Boolean -> NetworkClient.openResponseStream(answered(code, gzip)).reader().readText() }
        // Status 200 must read the input stream, while 400 and 500 read the error stream, with
        // gzip undone in every case.
        assertEquals(listOf("ok", "ok", "refused", "refused"), listOf(read(200, true), read(200, false), read(400, true), read(500, false)))
    }

    @Test
    fun openHttpsConnectionRefusesAnotherScheme() {
        // openHttpsConnection accepts only https and throws IllegalArgumentException for an http
        // URI.
        assertThrows(IllegalArgumentException::class.java) { NetworkClient.openHttpsConnection(Uri.parse("http://tags.example/v1/b")) }
    }
}
