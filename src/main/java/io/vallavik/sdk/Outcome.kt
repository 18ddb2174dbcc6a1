package io.vallavik.sdk

/**
 * Represents the result of something that can fail.
 *
 * @param R Type of the data of a successful outcome
 */
sealed class Outcome<out R> {

    /**
     * Represents a failure.
     *
     * @property error Information on the error.
     */
    data class Error(
        val error: String,
    ) : Outcome<Nothing>()

    /**
     * Represents a successful outcome.
     *
     * @property data Wrapped data
     */
    data class Success<out T>(
        val data: T,
    ) : Outcome<T>()
}
