/*
 * Creates androidx.startup's InitializationProvider under Robolectric, which runs the initializers
 * declared in the app's manifest. failure() reports the root cause's message, or "no failure". The
 * metadata and permissions are changed on the same app between calls, so each call sees the
 * earlier changes: an empty write key fails, then a missing INTERNET permission, then the start
 * succeeds.
 */
package io.vallavik.sdk

import android.Manifest
import androidx.startup.InitializationProvider
import example.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** The app's manifest starts the SDK through androidx.startup. */
@RunWith(RobolectricTestRunner::class)
class StartFromManifestTest {
    private fun failure(): String = try {
        Robolectric.buildContentProvider(InitializationProvider::class.java).create()
        "no failure"
    } catch (e: Throwable) {
        // androidx.startup wraps an initializer's exception, so the cause chain is followed to its
        // end and the innermost message is compared.
        generateSequence(e) { it.cause }.last().message!!
    }

    @Test
    fun manifestStartsTheSdkAndAMissingKeyOrPermissionFailsTheStart() {
        StubServer.start()
        val app = RuntimeEnvironment.getApplication()
        val metaData = shadowOf(app.packageManager)
            .getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData
        metaData.putString("io.vallavik.sdk.WRITE_KEY", "")
        // An empty write key fails the start; only part of the message is checked.
        assertTrue(failure().contains("The Vallavik SDK was initialized incorrectly"))

        metaData.putString("io.vallavik.sdk.WRITE_KEY", "example-write-key")
        // With a key present, the permission check is what fails next, and its message is matched
        // exactly.
        assertEquals("INTERNET permission is required.", failure())

        shadowOf(app).grantPermissions(Manifest.permission.INTERNET)
        assertEquals("no failure", failure())
        Host.awaitSetup(app)
        // The start from the manifest fetches only the ad-network key's container.
        assertEquals(listOf("example-adnetwork-key"), StubServer.containerKeys)
    }
}
