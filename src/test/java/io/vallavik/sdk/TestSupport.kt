/*
 * Helpers shared by the SDK tests. readQueue opens the dispatcher's disk queue file itself with
 * QueueFile and parses each entry as JSON. Because the dispatcher may be writing that file at the
 * same moment, a failed read is retried. newAnalytics builds an Analytics with fixed traits and
 * one integration option, so tests can assert exact ids and integrations.
 */
package io.vallavik.sdk

import android.app.Application
import android.content.Context
import analytics.Analytics
import analytics.AppConfig
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import events.PayloadVisitor
import events.Traits
import io.vallavik.sdk.analytics.AnalyticsCallback
import queue.QueueFile
import uploader.AnalyticsContext
import uploader.Options
import uploader.PayloadDispatcher
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * The payloads queued on disk under [name], oldest first, read as a restarted dispatcher would;
 * a read that meets the dispatcher mid-write is tried again.
 */
fun readQueue(context: Context, name: String): List<JsonObject> {
    // Up to 50 tries 20 ms apart, about a second in all, on any exception. The last try after the
    // loop is outside the catch, so a failure that lasts reaches the test.
    repeat(50) {
        try {
            return readQueueOnce(context, name)
        } catch (e: Exception) {
            Thread.sleep(20)
        }
    }
    return readQueueOnce(context, name)
}

private fun readQueueOnce(context: Context, name: String): List<JsonObject> {
    // One file per queue name, in the private directory "vallavik-disk-queue", which
    // QueueRulesTest also uses.
    val file = File(context.getDir("vallavik-disk-queue", Context.MODE_PRIVATE), name)
    // A missing file means nothing is queued yet, and returning early avoids opening a QueueFile
    // on a path the dispatcher has not made.
    if (!file.exists()) return emptyList()
    val queue = QueueFile(file)
    val payloads = ArrayList<JsonObject>()
    queue.forEach { input, length ->
        payloads.add(JsonParser.parseString(String(input.readNBytes(length))).asJsonObject)
    }
    // Closing after each read keeps no handle open on a file the dispatcher goes on using.
    queue.close()
    return payloads
}

/** An Analytics built as an app builds one: the SDK's dispatcher, known traits, one option. */
fun newAnalytics(
    app: Application, writeKey: String,
    factories: List<PayloadVisitor.IntegrationFactory> = listOf(PayloadDispatcher.FACTORY),
    sourceMiddleware: List<AnalyticsCallback> = ArrayList()
): Analytics {
    // The fixed ids "anon-<write key>" and "user-<write key>" are what TrackTest expects in every
    // payload.
    val traits = Traits(linkedMapOf("anonymousId" to "anon-$writeKey", "userId" to "user-$writeKey"))
    val context = AnalyticsContext(ConcurrentHashMap())
    context.delegate["traits"] = traits
    // The write key is passed twice, with the production analytics URL. The option map {"Mixer":
    // true} is what TrackTest expects as each payload's integrations.
    return Analytics(
        app, writeKey, AppConfig.Environment.PRODUCTION.analyticsUrl, writeKey, factories,
        context, false, Options(ConcurrentHashMap(mapOf("Mixer" to true)), ConcurrentHashMap()),
        sourceMiddleware, emptyMap(), Traits.Cache(app, writeKey)
    )
}
