/*
 * Runs the SDK's dispatcher against StubServer's intake. Twenty tracked events arrive as one
 * ordered batch and leave the disk queue empty. Uploads that are refused or cannot connect keep
 * every payload on disk, one more per track. A fresh Analytics on the same write key then sends
 * the whole backlog. The StubServer object and the queue file named after the write key carry over
 * from one phase to the next, so the order of the steps matters. The second test checks that a
 * second integration factory gets its own copy of each payload.
 */
package io.vallavik.sdk

import analytics.Analytics
import events.PayloadVisitor
import example.Host
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import queue.MemoryQueue
import stubs.StubServer
import uploader.PayloadDispatcher

/** Payloads queue on disk and go to the intake in gzipped batches of 20. */
@RunWith(RobolectricTestRunner::class)
class DeliveryTest {
    @Test
    fun batchesOfTwentyReachTheIntakeAndFailuresKeepThemQueued() {
        StubServer.start()
        val app = RuntimeEnvironment.getApplication()
        val analytics = newAnalytics(app, "delivery")
        repeat(20) { analytics.track("Event $it") }
        // The wait needs both conditions, because a batch reaching the intake does not by itself
        // show that the dispatcher removed those payloads from disk.
        Host.await { StubServer.batches.size == 1 && readQueue(app, "delivery").isEmpty() }
        val batch = StubServer.batches[0]
        // The stub answers 400 unless the Authorization header is the write key followed by
        // "@android", so this batch was only accepted in that form.
        assertEquals("delivery@android", batch.authorization)
        assertEquals("delivery", batch.body["writeKey"].asString)
        // The batch lists the payloads oldest first, "Event 0" through "Event 19".
        assertEquals((0 until 20).map { "Event $it" }, batch.payloads.map { it["event"].asString })

        // A 500, 503, 400 and 204 each leave the batch queued.
        val requests = StubServer.intakeRequests.get()
        // The request count read just above is the baseline, so each later wait counts only the
        // uploads tried from here on.
        StubServer.intakeStatus = 500
        // Twenty more events bring the queue back to the batch size, so the test expects exactly
        // one upload, which the stub refuses with 500.
        repeat(20) { analytics.track("Kept") }
        Host.await { StubServer.intakeRequests.get() == requests + 1 }
        // The queue already holds 20 kept payloads, so each single track is expected to set off
        // one more upload. For i = 0, 1, 2 the waits expect the baseline plus 2, 3 and 4.
        for ((i, status) in listOf(503, 400, 204).withIndex()) {
            StubServer.intakeStatus = status
            analytics.track("Kept")
            Host.await { StubServer.intakeRequests.get() == requests + 2 + i }
        }
        // The 20 kept after the 500, plus one per status in the loop: 20 + 3 = 23. A 204 keeps the
        // batch just as the error codes do.
        assertEquals(23, readQueue(app, "delivery").size)
        StubServer.stop()
        analytics.track("Kept")
        // With the server stopped, the upload fails on the connection, and the test expects that
        // failure logged under the tag "Vallavik".
        Host.await { ShadowLog.getLogsForTag("Vallavik").any { it.msg.startsWith("Error while uploading payloads. ") } }
        // The payload tracked while the server was down is kept as well: 23 + 1 = 24.
        assertEquals(24, readQueue(app, "delivery").size)

        // A restarted dispatcher finds them on disk and sends them all once the intake answers.
        StubServer.intakeStatus = null
        StubServer.start()
        // The same write key opens the same queue file, so the 24 payloads left there are queued
        // ahead of the new one.
        val restarted = newAnalytics(app, "delivery")
        restarted.track("After restart")
        Host.await { StubServer.batches.size == 2 && readQueue(app, "delivery").isEmpty() }
        // StubServer.stop does not clear batches, so this is the second batch. It carries 24 from
        // disk plus "After restart" = 25, all in one request even though that is more than twenty.
        assertEquals(25, StubServer.batches[1].payloads.size)
        assertEquals("After restart", StubServer.batches[1].payloads.last()["event"].asString)
    }

    @Test
    fun everyConfiguredIntegrationReceivesEachPayload() {
        val app = RuntimeEnvironment.getApplication()
        // A memory queue for the second dispatcher lets the test count its payloads without a
        // file.
        val otherQueue = MemoryQueue()
        val other = object : PayloadVisitor.IntegrationFactory {
            override fun initialize() {}
            override fun key() = "Other"
            // The second dispatcher, named "other", uses the Analytics' endpoint and cartographer
            // but writes to otherQueue.
            override fun create(analytics: Analytics) =
                PayloadDispatcher(app, "other", analytics.endpoint, emptyMap(), otherQueue, analytics.cartographer)
        }
        newAnalytics(app, "delivery-both", listOf(PayloadDispatcher.FACTORY, other)).track("Both")
        // Exactly one payload in each queue shows that both integrations received the single
        // track.
        Host.await { readQueue(app, "delivery-both").size == 1 && otherQueue.size() == 1 }
    }
}
