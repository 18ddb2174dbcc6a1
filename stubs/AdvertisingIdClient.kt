// Stand-in for the ad service's AdvertisingIdClient (not rebuilt here): it answers an id made from
// the app's package name, so that AnalyticsContext.collectAdvertisingId finds it by reflection.
package com.google.android.gms.ads.identifier

import android.content.Context
import java.util.UUID

object AdvertisingIdClient {
    /**
     * Unlike the real Play services client, which asks the device's services and can throw, this
     * answers at once with a fixed id per package name and never throws.
     */
    @JvmStatic
    fun getAdvertisingIdInfo(context: Context): Info =
        Info(UUID.nameUUIDFromBytes(context.packageName.toByteArray()).toString(), false)

    class Info(val id: String, val isLimitAdTrackingEnabled: Boolean)
}
