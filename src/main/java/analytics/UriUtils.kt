package analytics

import android.net.Uri

object UriUtils {

    /**
     * Constructs a URI by appending encoded path segments to a base URI.
     *
     * @param baseUri      The base URI (e.g., "https://example.com/path").
     * @param newPathSegments  The path segments to append (e.g., "/new/segment", "another", "and/another").
     * @return             The combined URI.
     */
    fun buildUri(baseUri: String, vararg newPathSegments: String): Uri {
        val base = Uri.parse(baseUri)
        val builder: Uri.Builder = base.buildUpon()

        newPathSegments.forEach {
            // Each segment is appended without escaping. A segment containing "/" adds several
            // path levels.
            builder.appendEncodedPath(it)
        }
        return builder.build()
    }
}
