/*
 * Being a fun interface, a lambda can stand for the operation each integration receives.
 */
package io.vallavik.sdk.analytics

import events.PayloadVisitor
import uploader.ProjectSettings

/** Work that Analytics.forEachIntegration runs on each integration. */
fun interface IntegrationOperation {
    fun run(key: String, integration: PayloadVisitor<*>, projectSettings: ProjectSettings)
}
