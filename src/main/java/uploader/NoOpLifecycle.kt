/*
 * A Lifecycle that discards every observer and always reports DESTROYED, so nothing registered
 * with it is ever kept or notified.
 */
package uploader

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver

/**
 * A Do Nothing Class For Lifecycle
 */

class NoOpLifecycle() : Lifecycle() {

    override fun addObserver(observer: LifecycleObserver) {
        // NoOp
    }

    override fun removeObserver(observer: LifecycleObserver) {
        // NoOp
    }

    override fun getCurrentState(): State {
        return Lifecycle.State.DESTROYED
    }
}
