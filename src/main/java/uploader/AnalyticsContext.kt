/*
 * Fills the payload context's app, device, network and extras entries from the Application, Build
 * constants and system services. Each entry is a fresh map stored under its key in delegate.
 * collectAdvertisingId copies the existing device map, so putDevice must run first; otherwise the
 * copy fails and only an error is logged.
 */
package uploader

import android.Manifest
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.telephony.TelephonyManager
import analytics.DataMap
import analytics.DeviceUtils
import io.vallavik.sdk.VallavikSdk
import java.util.UUID

/** The context every payload carries: app, device, network and the rest, over [delegate]. */
@Suppress("UNCHECKED_CAST")
class AnalyticsContext(val delegate: MutableMap<String, Any>) :
    DataMap(delegate as MutableMap<String, Any?>) {

    fun putApp(application: Application) {
        val packageInfo = DeviceUtils.getPackageInfo(application)
        val app = LinkedHashMap<String, Any?>()
        app["name"] = application.applicationInfo.loadLabel(application.packageManager).toString()
        app["version"] = packageInfo.versionName
        app["namespace"] = packageInfo.packageName
        // longVersionCode is the full 64-bit version code, sent here as a string.
        app["build"] = packageInfo.longVersionCode.toString()
        delegate["app"] = app
    }

    fun putDevice(collectDeviceId: Boolean) {
        val device = LinkedHashMap<String, Any?>()
        if (collectDeviceId) {
            // nameUUIDFromBytes gives a name-based UUID, so the same fingerprint and model always
            // produce the same id on that device build, with nothing stored.
            device["id"] = UUID.nameUUIDFromBytes((Build.FINGERPRINT + Build.MODEL).toByteArray()).toString()
        }
        device["manufacturer"] = Build.MANUFACTURER
        device["model"] = Build.MODEL
        device["name"] = Build.DEVICE
        device["type"] = "android"
        delegate["device"] = device
    }

    fun putNetwork(application: Application) {
        val network = LinkedHashMap<String, Any?>()
        // Without ACCESS_NETWORK_STATE the transport flags are left out and only the carrier is
        // recorded.
        if (DeviceUtils.hasPermission(application, Manifest.permission.ACCESS_NETWORK_STATE, 0)) {
            val cm = application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val capabilities = cm.getNetworkCapabilities(cm.activeNetwork)
            // A null capabilities object, as when there is no active network, makes each flag
            // false.
            network["wifi"] = capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ?: false
            network["cellular"] = capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ?: false
            network["bluetooth"] = capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) ?: false
        }
        // A missing telephony service or a null operator name gives "unknown".
        val telephony = application.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        network["carrier"] = telephony?.networkOperatorName ?: "unknown"
        delegate["network"] = network
    }

    fun putExtras(application: Application) {
        val installer = application.packageManager.getInstallerPackageName(application.packageName)
        // mapOf builds a one-key map here, and a null installer name becomes "undefined".
        delegate["extras"] = mapOf("installer" to (installer ?: "undefined"))
    }

    /** Reads the advertising id by reflection, so that the SDK needs no ad-service dependency. */
    fun collectAdvertisingId(context: Context) {
        try {
            val client = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")
            // invoke(null, …) calls the static getAdvertisingIdInfo. A missing class or method, or
            // an exception from the call, lands in the catch below and is only logged.
            val info = client.getMethod("getAdvertisingIdInfo", Context::class.java).invoke(null, context)!!
            val limited = info.javaClass.getMethod("isLimitAdTrackingEnabled").invoke(info) as Boolean
            // A new map replaces the old one, so payloads that already hold it are not changed.
            val device = LinkedHashMap(delegate["device"] as Map<String, Any?>)
            // With limited ad tracking the id is left out, and adTrackingEnabled below records
            // false.
            if (!limited) {
                device["advertisingId"] = info.javaClass.getMethod("getId").invoke(info)
            }
            device["adTrackingEnabled"] = !limited
            delegate["device"] = device
        } catch (e: Exception) {
            VallavikSdk.logError(e, "Unable to collect advertising ID.")
        }
    }

    companion object {
        /** Puts "undefined" where [value] is null or empty, since the map may refuse nulls. */
        fun putUndefinedIfNull(target: AnalyticsContext, key: String, value: CharSequence?) {
            // A non-empty value is stored as the CharSequence itself, not converted to a String.
            target.delegate[key] = if (value.isNullOrEmpty()) "undefined" else value
        }
    }
}
