/*
 * Checks rules shared by the queue kinds and the batch writers. forEach stops as soon as the
 * reader returns false, and remove(n) drops the oldest n. Both PayloadWriter kinds stop at a byte
 * cap and still produce one JSON object. BatchDispatcher's queue evicts its oldest entry at 1000.
 * PayloadDispatcher falls back to a MemoryQueue when the disk queue cannot be opened.
 */
package queue

import analytics.BatchDispatcher
import analytics.JsonMapper
import events.TrackPayload
import io.vallavik.sdk.newAnalytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import uploader.PayloadDispatcher
import uploader.PayloadWriter
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream

/** The queue rules that delivery and the ad-network queue rest on. */
@RunWith(RobolectricTestRunner::class)
class QueueRulesTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Reads entries in order, returning false once read.size reaches limit; with limit 2, forEach
     * stops after "a" and "b".
     */
    private fun PayloadQueue.entries(limit: Int = Int.MAX_VALUE): List<String> {
        val read = ArrayList<String>()
        forEach(object : PayloadQueue.ElementReader {
            override fun writeEntry(input: InputStream, length: Int): Boolean {
                read.add(String(input.readNBytes(length)))
                return read.size < limit
            }
        })
        return read
    }

    @Test
    fun queuesReadUntilTheReaderSaysNoAndRemoveTheOldest() {
        // The same assertions run on a DiskQueue and a MemoryQueue.
        for (queue in listOf(DiskQueue(QueueFile(File(app.filesDir, "rules"))), MemoryQueue())) {
            listOf("a", "b", "c").forEach { queue.add(it.toByteArray()) }
            assertEquals(listOf("a", "b"), queue.entries(limit = 2))
            // Removes "a" and "b", the oldest two, leaving "c".
            queue.remove(2)
            assertEquals(listOf("c"), queue.entries())
        }
    }

    @Test
    fun bothWritersStopAtTheBatchByteCapAndWriteOneJsonObject() {
        // Each entry is 6 + 200,000 + 2 = 200,008 bytes. The test expects the cap to admit two
        // entries (about 400 KB) but not a third (about 600 KB).
        val entry = """{"p":"${"x".repeat(200_000)}"}"""
        // Each maker wraps the shared BatchJsonWriter in one writer kind and returns it with a way
        // to read its count, since the two kinds name that count differently.
        val writers = listOf<(BatchJsonWriter) -> Pair<PayloadQueue.ElementReader, () -> Int>>(
            { writer -> PayloadWriter(writer).let { it to { it.payloadCount } } },
            { writer -> BatchDispatcher.PayloadWriter(writer).let { it to { it.count } } },
        )
        for (makeWriter in writers) {
            val queue = MemoryQueue()
            repeat(3) { queue.add(entry.toByteArray()) }
            val out = ByteArrayOutputStream()
            // The object and the payload array are opened before reading and closed after it, so
            // the output is one complete JSON object wherever the reader stopped.
            val writer = BatchJsonWriter("key", out).beginObject(null).beginPayloadArray()
            val (reader, count) = makeWriter(writer)
            queue.forEach(reader)
            writer.endPayloadArray().endObject().close()
            assertEquals(2, count())
            // Parsing the output back shows the write key under "writeKey" and only the admitted
            // payloads under "batch".
            val body = JsonMapper.DEFAULT.fromJson(out.toString())
            assertEquals("key", body["writeKey"])
            assertEquals(2, (body["batch"] as List<*>).size)
        }
    }

    @Test
    fun adNetworkQueueEvictsTheOldestAtAThousand() {
        val dispatcher = BatchDispatcher.getInstance(app)
        // The write key, endpoint and queue are assigned directly, so performEnqueue works on a
        // queue the test filled itself.
        dispatcher.writeKey = "key"
        dispatcher.endpoint = "https://tags.example/v1/b"
        // The queue starts full at 1000 entries, "0" through "999".
        dispatcher.payloadQueue = MemoryQueue().apply { repeat(1000) { add("$it".toByteArray()) } }
        dispatcher.performEnqueue(TrackPayload(null, null, null, null, null, "New", null, false))
        val entries = dispatcher.payloadQueue.entries()
        // 1000 + 1 new − 1 evicted = 1000. "0" is gone, "1" is now first and the new payload is
        // last.
        assertEquals(1000, entries.size)
        assertEquals("1", entries.first())
        assertTrue(entries.last().contains("\"event\":\"New\""))
    }

    @Test
    fun dispatcherFallsBackToMemoryWhenTheDiskQueueCannotBeOpened() {
        val blocked = File(app.getDir("vallavik-disk-queue", 0), "blocked")
        // A directory with a file inside sits where the "blocked" queue file would go, so it
        // cannot be opened as a queue file.
        File(blocked, "inside").apply { parentFile!!.mkdirs(); createNewFile() }
        val dispatcher = PayloadDispatcher.FACTORY.create(newAnalytics(app, "blocked"))
        // Creating the dispatcher does not fail; it falls back to a memory queue.
        assertTrue(dispatcher.payloadQueue is MemoryQueue)
    }
}
