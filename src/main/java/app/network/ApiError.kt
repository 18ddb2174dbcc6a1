/*
 * Holds an HTTP failure as a response code, a message text and an optional error kind, and lets it
 * cross an Android Parcel. writeToParcel and the Parcel constructor must keep the same order: an
 * int code, a string message, then an int ordinal where -1 stands for no kind. Equality and
 * hashing compare all three fields. The companion supplies the CREATOR for unparcelling, a shared
 * not-defined error, and a factory that tags any code and text as NOT_DEFINED.
 */
package app.network

import android.os.Parcel
import android.os.Parcelable
import java.util.Objects
import kotlin.properties.Delegates

class ApiError() : Parcelable {

    /**
     * There is no default value, so reading this before any assignment throws
     * IllegalStateException.
     */
    var responseCode by Delegates.notNull<Int>()
    @JvmField var message: String = ""
    @JvmField var errorCode: ErrorCode? = null

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(responseCode)
        parcel.writeString(message)
        // The kind is stored by its ordinal, so reordering the ErrorCode constants changes what
        // already written parcels decode to.
        parcel.writeInt(errorCode?.ordinal ?: -1)
    }

    override fun describeContents(): Int {
        return 0
    }

    constructor(parcel: Parcel) : this() {
        responseCode = parcel.readInt()
        message = "${parcel.readString()}"
        val value = parcel.readInt()
        errorCode = if (value == -1) null else ErrorCode.values()[value]
    }

    constructor(responseCode: Int, message: String, errorCode: ErrorCode) : this() {
        this.responseCode = responseCode
        this.message = message
        this.errorCode = errorCode
    }

    /**
     * Any exception becomes code -1 with its toString text, classed as a parse error.
     */
    constructor(e: Exception) : this(-1, e.toString(), ErrorCode.HTTP_RESPONSE_PARSE_ERROR)

    override fun hashCode(): Int {
        return Objects.hash(responseCode, message, errorCode)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ApiError) return false
        return responseCode == other.responseCode && Objects.equals(message, other.message) && errorCode == other.errorCode
    }

    enum class ErrorCode {
        ACTIVITY_NOT_FOUND, HTTP_RESPONSE_PARSE_ERROR, NOT_DEFINED
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<ApiError> = object : Parcelable.Creator<ApiError> {
            override fun createFromParcel(parcel: Parcel): ApiError = ApiError(parcel)
            override fun newArray(size: Int): Array<ApiError?> = Array(size) { ApiError() }
        }

        @JvmField val notDefinedError: ApiError = ApiError(-1, "Not Defined Error", ErrorCode.NOT_DEFINED)

        fun create(responseCode: Int, errorString: String): ApiError {
            return ApiError(responseCode, errorString, ErrorCode.NOT_DEFINED)
        }
    }

}
