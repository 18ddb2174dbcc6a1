/*
 * Runs DeviceUtils' permission and network checks under Robolectric. Between calls it changes the
 * shadow application's granted permissions and the capabilities the shadow connectivity manager
 * reports.
 */
package analytics

import android.Manifest
import android.content.Context
import android.content.ContextWrapper
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The device checks. */
@RunWith(RobolectricTestRunner::class)
class DeviceChecksTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun internetPermissionFollowsTheGrant() {
        // Nothing is granted at first, so the check stays false until INTERNET is granted.
        assertFalse(DeviceUtils.hasInternetPermission(app))
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET)
        assertTrue(DeviceUtils.hasInternetPermission(app))
    }

    @Test
    fun networkIsAvailableWithoutThePermissionOrOnWifiOrCellularOnly() {
        // Before ACCESS_NETWORK_STATE is granted, the check is expected to report the network as
        // available.
        assertTrue(DeviceUtils.isNetworkAvailable(app))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Each pass gives the active network a single transport; ethernet alone must count as
        // unavailable and cellular as available.
        val available = listOf(NetworkCapabilities.TRANSPORT_ETHERNET, NetworkCapabilities.TRANSPORT_CELLULAR).map { transport ->
            val capabilities = ShadowNetworkCapabilities.newInstance()
            shadowOf(capabilities).addTransportType(transport)
            shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
            DeviceUtils.isNetworkAvailable(app)
        }
        assertEquals(listOf(false, true), available)
    }

    @Test
    fun hasPermissionTriesThreeTimesBeforeSayingNo() {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET)
        // Builds a context whose permission check throws SecurityException for its first calls, as
        // many as failures, and answers normally after that.
        val failing = { failures: Int ->
            object : ContextWrapper(app) {
                var calls = 0
                override fun checkCallingOrSelfPermission(permission: String): Int {
                    if (calls++ < failures) throw SecurityException("binder died")
                    return super.checkCallingOrSelfPermission(permission)
                }
            }
        }
        // Two failures followed by a grant still give true, so hasPermission retries after an
        // exception.
        assertTrue(DeviceUtils.hasPermission(failing(2), Manifest.permission.INTERNET, 0))
        val broken = failing(3)
        assertFalse(DeviceUtils.hasPermission(broken, Manifest.permission.INTERNET, 0))
        // Three failures give false after exactly three calls, so three attempts is the limit.
        assertEquals(3, broken.calls)
    }
}
