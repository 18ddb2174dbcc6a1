/*
 * Test code reaches the running SDK only through start and await, which poll because the SDK's
 * setup finishes asynchronously.
 */
package example

import android.Manifest
import android.app.Application
import analytics.BatchDispatcher
import androidx.startup.InitializationProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** The host's part that Android plays on a device, done here under Robolectric. */
object Host {
    /**
     * Installs and starts the example app: the servers up, INTERNET granted, the provider created;
     * returns once the SDK's setup is done.
     */
    fun start(): Application {
        StubServer.start()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET)
        // Creating the InitializationProvider runs the app's androidx.startup initializers, as
        // launching the app does on a device.
        Robolectric.buildContentProvider(InitializationProvider::class.java).create()
        awaitSetup(app)
        return app
    }

    /** Waits until VallavikSdk.start has set up the ad network's dispatcher, its last step. */
    fun awaitSetup(app: Application) = await { runCatching { BatchDispatcher.getInstance(app).handler }.isSuccess }

    fun await(what: String = "the SDK", condition: () -> Boolean) {
        // Polls every 20 ms for at most 20 seconds; on timeout, check throws IllegalStateException
        // naming what was awaited.
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
            Thread.sleep(20)
        }
    }
}
