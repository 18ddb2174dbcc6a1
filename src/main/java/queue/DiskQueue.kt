/*
 * Forwards each PayloadQueue call to the QueueFile. Its forEach visits every entry, but a flag
 * stops handing entries to the reader once it has returned false.
 */
package queue

/** A [PayloadQueue] kept on disk in a [QueueFile]. */
class DiskQueue(private val queueFile: QueueFile) : PayloadQueue {
    override fun size(): Int = queueFile.size()

    override fun add(data: ByteArray) = queueFile.add(data)

    override fun remove(n: Int) = repeat(n) { queueFile.remove() }

    override fun forEach(reader: PayloadQueue.ElementReader) {
        var reading = true
        queueFile.forEach { input, length -> if (reading) reading = reader.writeEntry(input, length) }
    }
}
