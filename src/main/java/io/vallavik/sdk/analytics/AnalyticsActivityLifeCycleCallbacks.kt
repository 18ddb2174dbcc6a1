/*
 * As an Application.ActivityLifecycleCallbacks, it forwards two lifecycle moments to Analytics.
 * The first activity creation triggers the install-or-update tracking, once per instance, and
 * every activity start records that activity as a screen. The remaining callbacks do nothing.
 */
package io.vallavik.sdk.analytics

import android.app.Activity
import android.app.Application
import android.content.pm.PackageInfo
import android.os.Bundle
import analytics.Analytics
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Tracks the install or update on the app's first activity, and each started activity as a
 * screen.
 */
class AnalyticsActivityLifeCycleCallbacks private constructor(
    private val analytics: Analytics,
    val packageInfo: PackageInfo
) : Application.ActivityLifecycleCallbacks {
    private val trackedApplicationLifecycleEvents = AtomicBoolean(false)

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // getAndSet reads the old value and sets true in one atomic step, so only the first
        // created activity sees false and triggers the tracking.
        if (!trackedApplicationLifecycleEvents.getAndSet(true)) {
            analytics.trackApplicationInstallOrUpdate()
        }
    }

    override fun onActivityStarted(activity: Activity) {
        analytics.trackActivityScreen(activity)
    }

    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}

    companion object {
        fun create(analytics: Analytics, packageInfo: PackageInfo) =
            AnalyticsActivityLifeCycleCallbacks(analytics, packageInfo)
    }
}
