/*
 * Starts the example host, then posts DISPATCH_ENQUEUE and DISPATCH_QUEUE messages straight to the
 * dispatcher's handler. It checks the queue file and what the stub intake receives.
 */
package io.vallavik.sdk

import analytics.BatchDispatcher
import events.TrackPayload
import example.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import stubs.StubServer
import java.util.Date

/** The ad-network BatchDispatcher queues and uploads through its handler. */
@RunWith(RobolectricTestRunner::class)
class AdNetworkQueueTest {
    private fun payload(event: String) = TrackPayload(
        Date(), mapOf("locale" to "en-US"), null, "user-1", "anon-1", event, mapOf("size" to event.length), false
    )

    @Test
    fun handlerMessagesQueueAndUploadPayloads() {
        val app = Host.start()
        val dispatcher = BatchDispatcher.getInstance(app)
        val handler = dispatcher.handler
        handler.sendMessage(handler.obtainMessage(BatchDispatcher.DISPATCH_ENQUEUE, payload("Ad shown")))
        // This 32000-character event must never reach the queue, so the queue ends up holding only
        // the two small payloads.
        handler.sendMessage(handler.obtainMessage(BatchDispatcher.DISPATCH_ENQUEUE, payload("x".repeat(32000))))
        handler.sendMessage(handler.obtainMessage(BatchDispatcher.DISPATCH_ENQUEUE, payload("Ad clicked")))
        // Reads the queue stored on disk for the ad-network key to count what was kept.
        Host.await { readQueue(app, "example-adnetwork-key-adnetwork").size == 2 }

        handler.sendMessage(handler.obtainMessage(BatchDispatcher.DISPATCH_QUEUE))
        Host.await { StubServer.batches.size == 1 && dispatcher.payloadQueue.size() == 0 }
        val batch = StubServer.batches[0]
        assertEquals("example-adnetwork-key@android", batch.authorization)
        // The batch body names its array "adNetwork" and keeps the payloads in queue order.
        assertEquals(listOf("Ad shown", "Ad clicked"), batch.body.getAsJsonArray("adNetwork").map { it.asJsonObject["event"].asString })
        // Uploaded payloads must carry no userId, even though each one was built with one.
        assertFalse(batch.payloads[0].has("userId"))

        // An unlisted status such as 503 leaves the payload queued.
        StubServer.intakeStatus = 503
        handler.sendMessage(handler.obtainMessage(BatchDispatcher.DISPATCH_ENQUEUE, payload("Ad closed")))
        handler.sendMessage(handler.obtainMessage(BatchDispatcher.DISPATCH_QUEUE))
        Host.await { ShadowLog.getLogsForTag("Vallavik").any { it.msg.contains("response code 503") } }
        // After the 503 response the payload is not removed from the queue.
        assertEquals(1, dispatcher.payloadQueue.size())
    }
}
