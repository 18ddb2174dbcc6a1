/*
 * Drives the example app end to end under Robolectric and prints what the stub intake received.
 */
package example

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

/**
 * The example app, run as `mvn test -Dtest=ExampleApp`: the app starts, the SDK sets itself up
 * from the manifest, the user moves between two screens, and the intake prints the batch it gets.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleApp {
    @Test
    fun run() {
        val app = Host.start()
        // Each setup creates and starts the activity, so every round records two screens.
        repeat(10) {
            Robolectric.buildActivity(MainActivity::class.java).setup()
            Robolectric.buildActivity(SecondActivity::class.java).setup()
        }
        // Waits up to Host.await's limit for the first batch, then prints each payload's type with
        // its event or screen name.
        Host.await("a batch at the intake") { StubServer.batches.isNotEmpty() }
        println("Example: the intake received ${StubServer.payloads.size} payloads:")
        StubServer.payloads.forEach { println("  ${it["type"].asString}: ${(it["event"] ?: it["name"]).asString}") }
    }
}
