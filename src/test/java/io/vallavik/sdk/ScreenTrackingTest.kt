/*
 * Sets up two activities of the example host and expects their screen payloads to be named by each
 * activity's label, in start order.
 */
package io.vallavik.sdk

import example.Host
import example.MainActivity
import example.SecondActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Each started activity is a screen named by its label. */
@RunWith(RobolectricTestRunner::class)
class ScreenTrackingTest {
    @Test
    fun startedActivitiesAreTrackedAsScreensByLabel() {
        val app = Host.start()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        Robolectric.buildActivity(SecondActivity::class.java).setup()
        // Three payloads means two screens plus one other from the first start; filtering by type
        // keeps the check off that other payload.
        Host.await { readQueue(app, "example-write-key").size == 3 }
        val screens = readQueue(app, "example-write-key").filter { it["type"].asString == "screen" }
        assertEquals(listOf("Main", "Second"), screens.map { it["name"].asString })
    }
}
