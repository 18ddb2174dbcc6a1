/*
 * Keeps entries in a linked list, oldest first, and locks every access on that list so several
 * threads can share it.
 */
package queue

import java.util.LinkedList

/** A [PayloadQueue] in memory, used when the disk queue can't be opened. */
class MemoryQueue : PayloadQueue {
    private val entries = LinkedList<ByteArray>()

    override fun size(): Int = synchronized(entries) { entries.size }

    override fun add(data: ByteArray) {
        synchronized(entries) { entries.add(data) }
    }

    override fun remove(n: Int) {
        synchronized(entries) { repeat(n) { entries.removeFirst() } }
    }

    override fun forEach(reader: PayloadQueue.ElementReader) {
        // Iterates over a copy taken under the lock, so the reader runs without holding it and
        // concurrent adds don't disturb the loop.
        for (entry in synchronized(entries) { ArrayList(entries) }) {
            if (!reader.writeEntry(entry.inputStream(), entry.size)) return
        }
    }
}
