/*
 * Exercises the JSON layer and DataMap on small literal inputs, asserting the exact maps and text
 * they produce.
 */
package analytics

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import uploader.JsonModel
import java.io.StringWriter

/** JsonMapper, DataMap, the preference store and DeviceUtils.toJsonObject. */
@RunWith(RobolectricTestRunner::class)
class JsonAndDataMapTest {
    @Test
    fun fromJsonReadsLenientTextWithNumbersAsDoublesAndRefusesEmptyText() {
        // Unquoted keys, = as the separator and single quotes are all accepted, and the integer 3
        // comes back as the Double 3.0.
        val map = JsonMapper.DEFAULT.fromJson("{plan={track={enabled=true, n=3}}, tags=[a, 'b', null]}")
        assertEquals(mapOf("track" to mapOf("enabled" to true, "n" to 3.0)), map["plan"])
        assertEquals(listOf("a", "b", null), map["tags"])
        assertThrows(IllegalStateException::class.java) { JsonMapper.DEFAULT.fromJson("") }
    }

    @Test
    fun toJsonWritesNanAndInfinityAsZero() {
        val out = StringWriter()
        // NaN and infinity are not valid JSON numbers, so both must be written as 0.0, while the
        // list keeps its integer 1.
        JsonMapper.DEFAULT.toJson(DataMap(mutableMapOf("a" to Double.NaN, "b" to Float.POSITIVE_INFINITY, "c" to listOf(1, "x"))), out)
        assertEquals("""{"a":0.0,"b":0.0,"c":[1,"x"]}""", out.toString())
    }

    @Test
    fun dataMapReadsValuesByTheirType() {
        val plain = mutableMapOf<String, Any?>("k" to "v")
        val model = JsonModel(mutableMapOf())
        val data = DataMap(mutableMapOf("n" to 3.0, "yes" to "TRUE", "no" to "yes", "off" to false, "plain" to plain, "model" to model))
        assertEquals("3.0", data.getString("n"))
        assertNull(data.getString("missing"))
        // getBoolean is true for "TRUE" in any case, false for other text, keeps a stored Boolean,
        // and reads a missing key as true.
        assertEquals(listOf(true, false, false, true), listOf("yes", "no", "off", "missing").map { data.getBoolean(it) })
        // getMap returns the stored map itself, so this write shows up in plain.
        data.getMap("plain")!!["added"] = 1
        assertEquals(1, plain["added"])
        // getObject wraps a plain map in the requested model, returns an existing instance of that
        // type unchanged, and gives null for a value of another kind.
        assertEquals("v", data.getObject("plain", JsonModel::class.java)!!.getString("k"))
        assertSame(model, data.getObject("model", JsonModel::class.java))
        assertNull(data.getObject("n", JsonModel::class.java))
    }

    @Test
    fun preferenceStoreSavesJsonAndToJsonObjectDropsWhatJsonRefuses() {
        val app = RuntimeEnvironment.getApplication()
        JsonModel.Cache(app, "key", "tag").save(JsonModel(mutableMapOf("a" to "b")))
        assertEquals("""{"a":"b"}""", DeviceUtils.getPreferences(app, "tag").getString("key", null))
        val json = DeviceUtils.toJsonObject(mapOf("a" to 1, "nan" to Double.NaN))
        assertEquals(1, json.get("a"))
        // The NaN entry is dropped instead of failing the whole conversion.
        assertFalse(json.has("nan"))
    }
}
