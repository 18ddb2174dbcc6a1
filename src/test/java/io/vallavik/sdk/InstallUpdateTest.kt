/*
 * Starts the example host with its first activity and expects two queued payloads, the first being
 * "Application Installed" with the version and build. It then edits the package info in place,
 * builds a new Analytics on the same write key and calls trackApplicationInstallOrUpdate twice.
 * Exactly one "Application Updated" is expected, with the earlier version as "previous".
 */
package io.vallavik.sdk

import example.Host
import example.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Install and update events on the app's first activity. */
@RunWith(RobolectricTestRunner::class)
class InstallUpdateTest {
    @Test
    fun installedOnFirstStartUpdatedWhenTheBuildChangesNothingOtherwise() {
        val app = Host.start()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        Host.await { readQueue(app, "example-write-key").size == 2 }
        val installed = readQueue(app, "example-write-key")[0]
        assertEquals("Application Installed", installed["event"].asString)
        // On install the build is a JSON number, while the update event below carries both build
        // values as strings.
        assertEquals("""{"version":"1.0","build":1}""", installed["properties"].toString())

        // The next start of the app, after an update to 2.0 (build 2).
        val packageInfo = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        // Mutating the package info in place means the SDK's next read of it sees version 2.0,
        // build 2.
        packageInfo.versionName = "2.0"
        packageInfo.longVersionCode = 2
        // The same write key lets this instance see the version and build recorded at the first
        // start.
        val next = newAnalytics(app, "example-write-key")
        next.trackApplicationInstallOrUpdate()
        // The second call is expected to queue nothing, since the recorded build is already 2
        // after the first call.
        next.trackApplicationInstallOrUpdate()
        next.track("Marker")
        // 2 from the first start, plus "Application Updated", plus "Marker" = 4. "Marker" is
        // queued after both calls, so the count cannot be reached while a second update event is
        // still on its way.
        Host.await { readQueue(app, "example-write-key").size == 4 }
        val queued = readQueue(app, "example-write-key")
        assertEquals(listOf("Application Updated", "Marker"), queued.drop(2).map { it["event"].asString })
        assertEquals(
            """{"version":"2.0","build":"2","previous_version":"1.0","previous_build":"1"}""",
            queued[2]["properties"].toString()
        )
    }
}
