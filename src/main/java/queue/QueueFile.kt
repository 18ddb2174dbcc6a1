package queue

/** The file-backed queue, under the project's name. */
typealias QueueFile = com.squareup.tape.QueueFile
