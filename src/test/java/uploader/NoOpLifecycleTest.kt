/*
 * Checks that NoOpLifecycle reports DESTROYED and that adding an observer delivers no event to it
 * at all.
 */
package uploader

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** A Lifecycle that is always DESTROYED and ignores observers. */
class NoOpLifecycleTest {
    @Test
    fun alwaysDestroyedAndNeverCallsObservers() {
        val events = ArrayList<Lifecycle.Event>()
        val lifecycle = NoOpLifecycle()
        // The observer records every event it receives, so an empty list means none was delivered.
        lifecycle.addObserver(LifecycleEventObserver { _, event -> events.add(event) })
        assertEquals(Lifecycle.State.DESTROYED, lifecycle.currentState)
        assertTrue(events.isEmpty())
    }
}
