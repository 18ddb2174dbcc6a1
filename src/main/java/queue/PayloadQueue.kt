/*
 * The common contract of the disk and memory queues: entries are byte arrays added at the tail,
 * read oldest first and removed from the head.
 */
package queue

import java.io.InputStream

/** A queue of serialized payloads. */
interface PayloadQueue {
    fun size(): Int

    fun add(data: ByteArray)

    /** Removes the [n] oldest entries. */
    fun remove(n: Int)

    /** Hands the entries to [reader], oldest first, until it returns false. */
    fun forEach(reader: ElementReader)

    interface ElementReader {
        /** Reads one entry of [length] bytes; returns false to stop. */
        fun writeEntry(input: InputStream, length: Int): Boolean
    }
}
