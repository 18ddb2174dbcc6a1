// The servers the SDK talks to, on 127.0.0.1:443 with a self-made certificate (target/stub-server.p12,
// made by the build). Host names reach it through stubs/hosts; tests and the example start it.
// - /v1/b: a small working replacement for the analytics intake. It un-gzips and parses each batch,
//   refuses with 400 one it can't parse or that lacks "Authorization: <key>@android", keeps and
//   prints the payloads, and answers 200.
// - /container/<key>: a plain stand-in for the ad network, answering a container for the key.
// - /cdn-cgi/trace: the IP trace, answering ip=<the caller's address>.
package stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.GZIPInputStream
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object StubServer {
    /** A batch the intake accepted. */
    class Batch(val authorization: String, val body: JsonObject, val payloads: List<JsonObject>)

    val batches = CopyOnWriteArrayList<Batch>()
    val containerKeys = CopyOnWriteArrayList<String>()
    /** Every request to the intake, counted once it is answered or refused. */
    val intakeRequests = AtomicInteger()
    /** Set by a test to have the intake answer this status instead. */
    @Volatile var intakeStatus: Int? = null
    /** Set by a test to have the ad network answer this status instead. */
    @Volatile var containerStatus: Int? = null
    private var server: HttpsServer? = null

    val payloads: List<JsonObject> get() = batches.flatMap { it.payloads }

    @Synchronized
    fun start() {
        if (server != null) return
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { keyStore.load(it, password) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(keyStore, password)
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(keys.keyManagers, null, null)
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/v1/b", ::intake)
            createContext("/container/") {
                containerKeys.add(it.requestURI.path.removePrefix("/container/"))
                answer(it, containerStatus ?: 200, """{"id":1,"core":{},"inventories":[],"platforms":{},"capping":{}}""")
            }
            // Answers only the ip line, where a real /cdn-cgi/trace answer lists several key=value
            // lines, ip being one of them.
            createContext("/cdn-cgi/trace") { answer(it, 200, "ip=${it.remoteAddress.address.hostAddress}\n") }
            start()
        }
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun intake(exchange: HttpExchange) = try { accept(exchange) } finally { intakeRequests.incrementAndGet() }

    private fun accept(exchange: HttpExchange) {
        intakeStatus?.let { return answer(exchange, it, """{"error":"status set by a test"}""") }
        val authorization = exchange.requestHeaders.getFirst("Authorization")
        if (authorization == null || !authorization.matches(Regex(".+@android"))) {
            return answer(exchange, 400, """{"error":"Authorization must be <writeKey>@android"}""")
        }
        val body = try {
            val gzipped = exchange.requestHeaders.getFirst("Content-Encoding") == "gzip"
            val input = if (gzipped) GZIPInputStream(exchange.requestBody) else exchange.requestBody
            JsonParser.parseString(input.readBytes().toString(Charsets.UTF_8)).asJsonObject
        } catch (e: Exception) {
            return answer(exchange, 400, """{"error":"Unreadable batch: ${e.javaClass.simpleName}"}""")
        }
        val payloads = body.entrySet().filter { it.value.isJsonArray }
            .flatMap { entry -> entry.value.asJsonArray.map { it.asJsonObject } }
        batches.add(Batch(authorization, body, payloads))
        println("intake: batch of ${payloads.size} payloads from $authorization")
        payloads.forEach { println("intake:   $it") }
        answer(exchange, 200, "OK")
    }

    private fun answer(exchange: HttpExchange, status: Int, text: String) {
        val bytes = text.toByteArray()
        // No keep-alive: a connection kept by the client would go stale when a test stops the server.
        exchange.responseHeaders.set("Connection", "close")
        exchange.sendResponseHeaders(status, if (status == 204) -1 else bytes.size.toLong())
        if (status != 204) exchange.responseBody.use { it.write(bytes) }
        exchange.close()
    }
}
