package ru.c17.dcu.data.datasource

import kotlinx.coroutines.CancellationException
import okhttp3.ResponseBody
import retrofit2.Response
import ru.c17.dcu.data.RetrofitInstance
import ru.c17.dcu.data.model.MAuthReq

class RemoteDataSource {

    /**
     * Never returns null; a cancellation is rethrown as it is, every other failure as a plain
     * Exception.
     */
    suspend fun login(host: String, email: String, password: String): Response<ResponseBody> {
        return try {
            val apiService = RetrofitInstance.createAuthApiService(host)
            val mAuthReq = MAuthReq(email, password)
            apiService.login(mAuthReq)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Only the message is kept, not the caught exception's type or stack trace.
            throw Exception("Unexpected error: ${e.message}")
        }
    }

}
