/*
 * Wraps a request outcome as a result code, optional data and an ApiError, and turns the code into
 * boolean flags at construction.
 */
package app.network

class ApiResponse<out T>(responseCode: ResultCode, val data: T?,
                         val errorData: ApiError) {

    /**
     * The code itself is not kept as a property, so callers check it only through these flags.
     */
    val isSuccess = responseCode == ResultCode.SUCCESS

    val isNetworkError = responseCode == ResultCode.NETWORK_ERROR

    val isServerError = responseCode == ResultCode.SERVER_ERROR

    val isInternalError = responseCode == ResultCode.INTERNAL_ERROR

    companion object {
        private val emptySuccess: ApiResponse<Any?> = ApiResponse(ResultCode.SUCCESS, null, ApiError.notDefinedError)

        fun <T> success(data: T?): ApiResponse<T> {
            if (data == null) {
                // A shared instance serves every empty success result
                @Suppress("UNCHECKED_CAST")
                return emptySuccess as ApiResponse<T>
            }
            return ApiResponse(ResultCode.SUCCESS, data, ApiError.notDefinedError)
        }

        /**
         * Rejects SUCCESS by throwing AssertionError. Data is always null, and the Nothing type
         * lets the result be used wherever any ApiResponse<T> is expected.
         */
        fun error(responseCode: ResultCode, errorData: ApiError): ApiResponse<Nothing> = when(responseCode){
            ResultCode.SUCCESS -> throw AssertionError()
            else -> ApiResponse(responseCode, null, errorData)
        }
    }
}
