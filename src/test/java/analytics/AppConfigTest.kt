/*
 * Checks that AppConfig.ConfigDsl.create applies only what its block sets on top of the defaults.
 * It also checks that each environment, in declaration order, has its own ad-network and analytics
 * URLs.
 */
package analytics

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Configuration defaults and the environments' URLs. */
class AppConfigTest {
    @Test
    fun createKeepsDefaultsForWhatTheBlockLeavesUnset() {
        val config = AppConfig.ConfigDsl.create { containerId = "ad-key" }
        // Only containerId is set, so environment, apiKey and userId must still hold the defaults
        // asserted here.
        assertEquals(AppConfig.Environment.PRODUCTION, config.environment)
        assertEquals("", config.apiKey)
        assertNull(config.userId)
        assertEquals("ad-key", config.containerId)
        assertEquals(
            listOf("https://test-adnetwork.example", "https://staging-adnetwork.example", "https://adnetwork.example"),
            AppConfig.Environment.values().map { it.adNetworkUrl }
        )
        assertEquals(
            listOf("https://test-tags.example/v1/b", "https://staging-tags.example/v1/b", "https://tags.example/v1/b"),
            AppConfig.Environment.values().map { it.analyticsUrl }
        )
    }
}
