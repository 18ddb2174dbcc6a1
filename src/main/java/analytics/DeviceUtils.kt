/*
 * Groups the Android helpers the SDK uses: private shared preferences, map-to-JSONObject
 * conversion, permission checks, network state and package metadata. Permission checks go through
 * hasPermission, which retries when the system call throws. The network and package checks pick an
 * API path by SDK version.
 */
package analytics

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import io.vallavik.sdk.VallavikSdk
import org.json.JSONException
import org.json.JSONObject

object DeviceUtils {
    @JvmStatic
    fun getPreferences(context: Context, tag: String): SharedPreferences {
        // Each tag gets its own preferences file: the tag "x" gives the file name
        // "vallavik-sdk-x".
        return context.getSharedPreferences("vallavik-sdk-$tag", Context.MODE_PRIVATE)
    }

    @JvmStatic
    fun toJsonObject(data: Map<*, *>): JSONObject {
        val jo = JSONObject()
        data.forEach {
            // JSONObject.wrap converts nested maps, collections and arrays into JSON types before
            // the value is stored.
            val value = JSONObject.wrap(it.value)
            try {
                // Every key must be a String or the cast throws. An entry that put rejects with
                // JSONException is dropped and the loop goes on.
                jo.put(it.key as String, value)
            } catch (_: JSONException) {
            }
        }
        return jo
    }

    fun hasInternetPermission(context: Context): Boolean {
        return hasPermission(context, Manifest.permission.INTERNET, 0)
    }

    fun isNetworkAvailable(context: Context): Boolean {
        if (hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE, 0).not()) {
            // Without the permission the network state is unknown, so assume it is available
            return true
        }
        val cm: ConnectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // From API 23 the active network's capabilities are used. Only Wi-Fi or cellular counts as
        // available, so an Ethernet-only device or missing capabilities give false.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val networkCapabilities = cm.getNetworkCapabilities(cm.activeNetwork)
            networkCapabilities?.run {
                hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                        hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
            }
                ?: false
        } else {
            // Older releases use the NetworkInfo connectivity flag instead.
            cm.activeNetworkInfo?.isConnected ?: false
        }
    }

    fun getPackageInfo(context: Context): PackageInfo {
        try {
            // From API 33 the flags are passed as a PackageInfoFlags object. Earlier releases take
            // the plain int.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.PackageInfoFlags.of(PackageManager.GET_META_DATA.toLong())
                )
            } else {
                context.packageManager
                    .getPackageInfo(context.packageName, PackageManager.GET_META_DATA)
            }
        } catch (e: PackageManager.NameNotFoundException) {
            // The app's own package name should always resolve, so a lookup failure is rethrown as
            // an unchecked exception.
            throw RuntimeException(e)
        }
    }

    fun hasPermission(context: Context, name: String, attempt: Int): Boolean {
        return try {
            // An exception from the check is logged and retried. Starting at attempt 0, the check
            // runs at most three times before it gives false.
            context.checkCallingOrSelfPermission(name) == PackageManager.PERMISSION_GRANTED
        } catch (e: Exception) {
            VallavikSdk.logError(e, "Exception during permission check")
            if (attempt < 2) {
                hasPermission(context, name, attempt + 1)
            } else {
                false
            }
        }
    }
}
