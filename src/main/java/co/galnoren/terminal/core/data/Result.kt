/*
 * Three-state result holder carrying optional data and optional ErrorData; map transforms the data
 * while keeping the state and the error.
 */
package co.galnoren.terminal.core.data

sealed class Result<out T>(val data: T? = null, val error: ErrorData? = null) {
    class Success<T>(data: T? = null) : Result<T>(data)
    class Error<T>(data: T? = null, error: ErrorData? = null) : Result<T>(data, error)
    class Idle<T> : Result<T>()

    fun <R> map(block: (T) -> R): Result<R> {
        /**
         * Data is stored as T?, so when none was set, the cast hands block a null.
         */
        @Suppress("UNCHECKED_CAST")
        return when (this) {
            is Success -> Success(block(data as T))
            is Error -> Error(block(data as T), error = error)
            is Idle -> Idle()
        }
    }

}
