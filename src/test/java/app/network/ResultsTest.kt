/*
 * Checks that ApiError round-trips through a Parcel, and that ApiResponse.error keeps the code and
 * error it is given.
 */
package app.network

import android.os.Parcel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException

/** Results and errors. */
@RunWith(RobolectricTestRunner::class)
class ResultsTest {
    @Test
    fun apiErrorSurvivesAParcel() {
        // The two errors cover one built from an exception and one built from an HTTP code whose
        // errorCode is null.
        val errors = listOf(ApiError(IOException("down")), ApiError(400, "Bad", ApiError.ErrorCode.NOT_DEFINED).apply { errorCode = null })
        for (error in errors) {
            val parcel = Parcel.obtain()
            error.writeToParcel(parcel, 0)
            // Rewinds to position zero so reading starts where writeToParcel began.
            parcel.setDataPosition(0)
            assertEquals(error, ApiError.CREATOR.createFromParcel(parcel))
            parcel.recycle()
        }
    }

    @Test
    fun errorRefusesSuccessAndKeepsItsCode() {
        // Building an error response with SUCCESS fails an assertion.
        assertThrows(AssertionError::class.java) { ApiResponse.error(ResultCode.SUCCESS, ApiError.notDefinedError) }
        val response = ApiResponse.error(ResultCode.SERVER_ERROR, ApiError.create(500, "down"))
        assertTrue(response.isServerError && !response.isSuccess)
        assertNull(response.data)
        assertEquals("down", response.errorData.message)
    }
}
