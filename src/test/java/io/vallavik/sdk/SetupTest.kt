/*
 * Starts the SDK through the example host and checks three things: the traits it stores in
 * preferences under "traits-<write key>", the context attached to the first queued payload, and
 * the containers it fetches from StubServer. Further calls to VallavikSdk.start reuse the same
 * app, so the stored traits and StubServer.containerKeys carry over between them.
 * StubServer.containerStatus and StubServer.stop then force the two failure outcomes.
 */
package io.vallavik.sdk

import analytics.AppConfig
import analytics.DeviceUtils
import example.Host
import example.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

/** VallavikSdk.start sets up traits, context, the container and the ad-network queue. */
@RunWith(RobolectricTestRunner::class)
class SetupTest {
    @Test
    fun startSetsUpTraitsContextAndContainer() {
        val app = Host.start()
        val preferences = DeviceUtils.getPreferences(app, "example-write-key")
        // The traits are read before any activity runs, so they are the ones written by the start
        // itself.
        val stored = preferences.getString("traits-example-write-key", null)!!
        Robolectric.buildActivity(MainActivity::class.java).setup()
        Host.await { readQueue(app, "example-write-key").isNotEmpty() }

        val context = readQueue(app, "example-write-key")[0].getAsJsonObject("context")
        for (key in listOf("app", "device", "library", "os", "screen", "session", "network", "locale", "timezone")) {
            assertTrue(key, context.has(key))
        }
        assertEquals("127.0.0.1", context["ip"].asString)
        assertNotNull(context.getAsJsonObject("device")["advertisingId"])
        // The stored traits text must hold the anonymousId the payload carries, tying the
        // context's traits to the stored preference.
        assertTrue(stored.contains(context.getAsJsonObject("traits")["anonymousId"].asString))

        // A second start without an ad-network key keeps the traits and fetches the write key's container.
        val config = AppConfig.ConfigDsl.create { apiKey = "example-write-key" }
        // With only a write key configured, start reports success with no value.
        assertEquals(Outcome.Success(null), runBlocking { VallavikSdk.start(app, config) })
        // The second start leaves the stored traits string unchanged.
        assertEquals(stored, preferences.getString("traits-example-write-key", null))
        // containerKeys records every container path in request order: the ad-network key from the
        // first start, then only the write key from this one.
        assertEquals(listOf("example-adnetwork-key", "example-write-key"), StubServer.containerKeys)

        StubServer.containerStatus = 503
        // A non-200 container answer comes back as an Outcome.Error naming the code, not as an
        // exception; the cast fails the test if start reports success.
        val refused = runBlocking { VallavikSdk.start(app, config) } as Outcome.Error
        assertEquals("Couldn't init container. Error: Unexpected response code 503", refused.error)

        StubServer.stop()
        val outcome = runBlocking { VallavikSdk.start(app, config) } as Outcome.Error
        // With no server, the text after the prefix depends on the connection error, so only the
        // prefix is checked; the error is passed as the assertion message so it shows on failure.
        assertTrue(outcome.error, outcome.error.startsWith("Couldn't init container. Error: "))
    }
}
