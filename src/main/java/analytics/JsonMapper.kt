/*
 * Converts JSON text to nested maps and writes maps back as JSON, using Android's streaming
 * JsonReader and JsonWriter. fromJson reads one top-level object through JsonIo.readObject, which
 * recurses through readValue for nested objects and arrays. toJson goes the other way through
 * writeMap and writeValue. DEFAULT is the lenient, compact mapper that PreferenceStore uses.
 */
package analytics

import android.util.JsonReader
import android.util.JsonToken
import android.util.JsonWriter
import java.io.StringReader
import java.io.Writer

class JsonMapper(val lenient: Boolean, val prettyPrint: Boolean) {

    fun fromJson(json: String): LinkedHashMap<String, Any?> {
        // An empty string fails fast with IllegalStateException before any parsing starts.
        check(!json.isEmpty()) { "fromJson: json string is empty" }
        return StringReader(json).use { reader ->
            JsonReader(reader).use { jsonReader ->
                jsonReader.isLenient = lenient
                // The root must be a JSON object: a top-level array or scalar makes beginObject
                // throw.
                JsonIo.readObject(jsonReader)
            }
        }
    }

    fun toJson(obj: DataMap, writer: Writer) {
        JsonWriter(writer).use { jsonWriter ->
            jsonWriter.isLenient = lenient
            if (prettyPrint)
                jsonWriter.setIndent("  ")
            JsonIo.writeMap(obj, jsonWriter)
        }
    }

    object JsonIo {
        fun readObject(reader: JsonReader): LinkedHashMap<String, Any?> {
            // LinkedHashMap keeps keys in document order. If a key repeats, the later value
            // replaces the earlier one.
            val map = LinkedHashMap<String, Any?>()
            reader.beginObject()
            while (reader.hasNext()) {
                val key = reader.nextName()
                map[key] = readValue(reader)
            }
            reader.endObject()
            return map
        }

        fun readValue(reader: JsonReader): Any? {
            return when (val peek = reader.peek()) {
                JsonToken.BEGIN_OBJECT -> readObject(reader)
                // Arrays become ArrayLists, and each element is read by the same recursive
                // readValue.
                JsonToken.BEGIN_ARRAY -> (ArrayList<Any?>()).apply {
                    reader.beginArray()
                    while (reader.hasNext())
                        add(readValue(reader))
                    reader.endArray()
                }
                JsonToken.BOOLEAN -> reader.nextBoolean()
                JsonToken.NULL -> {
                    reader.nextNull()
                    null
                }
                // Every number is read as a Double, so 5 in the JSON reads back as 5.0.
                JsonToken.NUMBER -> reader.nextDouble()
                JsonToken.STRING -> reader.nextString()
                else -> throw IllegalStateException("Invalid Token $peek")
            }
        }

        fun writeValue(value: Any?, writer: JsonWriter) {
            // NaN and infinite Doubles or Floats are written as 0.0 so the output stays valid
            // JSON. Any type not matched above is cast to String, so other objects throw
            // ClassCastException.
            when (value) {
                null -> writer.nullValue()
                is Number -> writer.value(
                    if ((value is Double && (value.isNaN() || value.isInfinite()))
                        || (value is Float && (value.isNaN() || value.isInfinite()))
                    ) 0.0 else value
                )
                is Boolean -> writer.value(value)
                is List<*> -> {
                    writer.beginArray()
                    value.forEach { writeValue(it, writer) }
                    writer.endArray()
                }
                is Map<*, *> -> writeMap(value, writer)
                is Array<*> -> {
                    writer.beginArray()
                    value.forEach { writeValue(it, writer) }
                    writer.endArray()
                }
                else -> writer.value(value as String)
            }
        }

        fun writeMap(map: Map<*, *>, writer: JsonWriter) {
            writer.beginObject()
            // Keys must be Strings. Entries are written in the map's own iteration order.
            map.forEach { (key, value) ->
                writer.name(key as String)
                writeValue(value, writer)
            }
            writer.endObject()
        }
    }

    companion object {
        /**
         * Lenient parsing with no indentation, so saved JSON takes the least space.
         */
        val DEFAULT = JsonMapper(true, false)
    }
}
