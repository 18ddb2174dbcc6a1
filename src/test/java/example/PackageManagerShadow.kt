/*
 * Extends Robolectric's package-manager shadow with a single overload that forwards to the
 * int-flags lookup.
 */
package example

import android.app.ApplicationPackageManager
import android.content.ComponentName
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager

/**
 * Part of the Robolectric host, the package manager as a device has it: Robolectric answers
 * getActivityInfo with int flags only, so the ComponentInfoFlags form that Android 13 and later
 * use is answered the same way.
 */
@Implements(value = ApplicationPackageManager::class, isInAndroidSdk = false)
class PackageManagerShadow : ShadowApplicationPackageManager() {
    /**
     * minSdk = 33 keeps this method out on earlier API levels, which lack ComponentInfoFlags;
     * flags.value is a Long and is narrowed to the Int form.
     */
    @Implementation(minSdk = 33)
    fun getActivityInfo(component: ComponentName, flags: PackageManager.ComponentInfoFlags): ActivityInfo =
        getActivityInfo(component, flags.value.toInt())
}
