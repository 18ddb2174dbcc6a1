/*
 * Runs PayloadOperation directly with a visitor that records which visit method it receives. This
 * shows that each payload goes to the visit method for its type, and that destination middleware
 * runs only for the integration key it is registered under. The settings are empty throughout.
 */
package io.vallavik.sdk.analytics

import events.PayloadVisitor
import events.ScreenPayload
import events.TrackPayload
import org.junit.Assert.assertEquals
import org.junit.Test
import uploader.ProjectSettings

/** The routing that delivery rests on: each payload to the integration by its type, after any destination middleware. */
class PayloadOperationTest {
    @Test
    fun payloadsGoByTypeAfterTheKeysDestinationMiddleware() {
        val visited = ArrayList<String>()
        // Only track and screen are overridden; other payload types keep PayloadVisitor's own
        // handling.
        val integration = object : PayloadVisitor<Void>() {
            override fun visitTrack(track: TrackPayload) { visited.add("track") }
            override fun visitScreen(screen: ScreenPayload) { visited.add("screen") }
        }
        val track = TrackPayload(null, null, null, null, null, "Event", null, false)
        val screen = ScreenPayload(null, null, null, null, null, "Home", null, null, false)
        val settings = ProjectSettings(mutableMapOf())
        var completed = 0
        // Middleware is keyed by integration key. Its callback only counts, and the test still
        // expects the payload to reach the integration afterwards.
        val middleware = mapOf<String?, List<AnalyticsCallback?>?>("vallavik.io" to listOf(AnalyticsCallback { completed++ }))
        // With no middleware at all, the track goes straight to the integration.
        PayloadOperation(track, emptyMap()).run("vallavik.io", integration, settings)
        // Middleware exists, but not for "other", so the screen is delivered without running it.
        PayloadOperation(screen, middleware).run("other", integration, settings)
        PayloadOperation(track, middleware).run("vallavik.io", integration, settings)
        assertEquals(listOf("track", "screen", "track"), visited)
        // Only the third run matched "vallavik.io", so the callback ran once.
        assertEquals(1, completed)
    }
}
