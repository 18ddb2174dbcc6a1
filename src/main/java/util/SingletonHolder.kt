/*
 * Uses double-checked locking. The volatile read returns an already made instance without locking,
 * the synchronized recheck creates it only once, and the arg of any later call is ignored.
 */
package util

/**
 * Holds one instance per process, made on the first getInstance call from the creator the
 * companion passes.
 */
open class SingletonHolder<out T, in A>(private val creator: (A) -> T) {
    @Volatile
    private var instance: T? = null

    fun getInstance(arg: A): T {
        instance?.let { return it }
        return synchronized(this) {
            instance ?: creator(arg).also { instance = it }
        }
    }
}
