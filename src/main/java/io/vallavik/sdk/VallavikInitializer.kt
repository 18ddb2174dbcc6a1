/*
 * Reads the SDK write keys from the app's manifest metadata during app startup and builds an
 * AppConfig from them. It then returns the SDK instance while the SDK is started in the
 * background. A missing or empty main key throws, so startup fails. The result of the start is
 * only logged, and the caller receives the instance before the start finishes.
 */
package io.vallavik.sdk

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import analytics.AppConfig
import androidx.startup.Initializer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

internal class VallavikInitializer : Initializer<VallavikSdk> {
    /**
     * An empty list means no other initializer has to run before this one.
     */
    override fun dependencies(): List<Class<out Initializer<*>>> = mutableListOf()

    override fun create(context: Context): VallavikSdk {
        // getOrThrow rethrows any failure from the lookup below, such as a missing package.
        val (writeKey, adNetworkWriteKey) = kotlin.runCatching {
            val packageManager = context.packageManager
            val packageName = context.packageName
            val applicationInfo =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    packageManager.getApplicationInfo(
                        packageName,
                        PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA.toLong())
                    )
                } else {
                    packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
                }

            applicationInfo.metaData.let { metaData ->
                metaData.getString("io.vallavik.sdk.WRITE_KEY").let { writeKey ->
                    if (writeKey.isNullOrEmpty()) {
                        throw IllegalArgumentException(
                            """
    ******************************************************************************
    * The Vallavik SDK was initialized incorrectly. Clients should follow the     *
    * instructions here:                                                         *
    * to add a valid Write Key inside the AndroidManifest.                       *
    ******************************************************************************"""
                        )
                    }
                    // The ad-network key is optional and may be null when it is handed on as
                    // containerId.
                    Pair(first = writeKey, second = metaData.getString("io.vallavik.sdk.WRITE_KEY_ADNETWORK"))
                }
            }
        }.getOrThrow()

        val config = AppConfig.ConfigDsl.create {
            this.apiKey = writeKey
            this.containerId = adNetworkWriteKey
        }

        val vallavik = VallavikSdk.getInstance(context)

        // Starting on the IO dispatcher keeps create from blocking app startup.
        CoroutineScope(Dispatchers.IO).launch {
            when (val outcome = VallavikSdk.start(context, config)) {
                is Outcome.Error -> VallavikSdk.logError(IllegalStateException(), outcome.error)
                is Outcome.Success -> VallavikSdk.logger.verbose("Setup Vallavik Universal SDK has done", arrayOf<Any>())
                // A null outcome is neither logged nor reported.
                null -> {}
            }
            // The scope exists for this one launch, so it cancels itself once the outcome is
            // handled.
            this.cancel("Close GlobalScope")
        }

        return vallavik
    }
}
