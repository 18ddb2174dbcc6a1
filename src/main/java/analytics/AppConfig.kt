/*
 * Holds the SDK settings and builds them through a small DSL. ConfigDsl.create gives the caller's
 * block a fresh ConfigOptions with defaults to change, then copies the result into a read-only
 * AppConfig.
 */
package analytics

import config.ConfigBlock

class AppConfig(
    val apiKey: String,
    val userId: String?,
    val environment: Environment,
    val containerId: String?
) {
    enum class Environment(prefix: String) {
        TEST("test-"),
        STAGING("staging-"),
        PRODUCTION("");

        val adNetworkUrl: String = "https://${prefix}adnetwork.example"
        val analyticsUrl = "https://${prefix}tags.example/v1/b"
    }

    class ConfigOptions {
         var environment: Environment = Environment.PRODUCTION
         var apiKey: String = ""
         var userId: String? = null
         var containerId: String? = null
    }

    object ConfigDsl {
        fun create(block: ConfigBlock): AppConfig {
            val options = ConfigOptions()
            block(options)
            return AppConfig(
                options.apiKey,
                options.userId,
                options.environment,
                options.containerId
            )
        }
    }
}
