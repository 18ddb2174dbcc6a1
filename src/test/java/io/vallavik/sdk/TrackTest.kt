/*
 * Tracks an event and a screen through newAnalytics with a source middleware that counts the
 * payloads passing through it. It checks that empty names throw IllegalArgumentException at the
 * call, then reads both payloads from the "track" disk queue and checks their type, properties or
 * name, ids, integrations and timestamp.
 */
package io.vallavik.sdk

import analytics.Properties
import example.Host
import io.vallavik.sdk.analytics.AnalyticsCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Analytics.track and Analytics.screen build their payloads. */
@RunWith(RobolectricTestRunner::class)
class TrackTest {
    @Test
    fun trackAndScreenPayloadsCarryContextIdsAndProperties() {
        val app = RuntimeEnvironment.getApplication()
        var middlewareRuns = 0
        // Each payload that passes through the source middleware adds one to the count.
        val analytics = newAnalytics(app, "track", sourceMiddleware = listOf(AnalyticsCallback { middlewareRuns++ }))
        val properties = Properties().putValue("plan", "gold")
        analytics.track("Purchased", properties)
        // Changing the properties after track is expected to leave the queued payload at "gold".
        properties.putValue("plan", "changed later")
        analytics.screen("Home")
        // Empty names are refused at the call on the caller's thread, so they reach neither the
        // middleware nor the queue.
        assertThrows(IllegalArgumentException::class.java) { analytics.track("") }
        assertThrows(IllegalArgumentException::class.java) { analytics.screen("") }

        Host.await { readQueue(app, "track").size == 2 }
        // Two, not four: the refused calls never ran the middleware.
        assertEquals(2, middlewareRuns)
        // The destructuring relies on queue order: the track payload first, then the screen.
        val (track, screen) = readQueue(app, "track")
        assertEquals("track", track["type"].asString)
        assertEquals("""{"plan":"gold"}""", track["properties"].toString())
        assertEquals("screen", screen["type"].asString)
        assertEquals("Home", screen["name"].asString)
        for (payload in listOf(track, screen)) {
            assertEquals("anon-track", payload["anonymousId"].asString)
            assertEquals("user-track", payload["userId"].asString)
            assertEquals("anon-track", payload.getAsJsonObject("context").getAsJsonObject("traits")["anonymousId"].asString)
            assertEquals("""{"Mixer":true}""", payload["integrations"].toString())
            assertEquals(true, payload.has("timestamp"))
        }
    }
}
