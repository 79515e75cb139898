/*
 * Retrofit endpoint that posts the login request body to "login" and returns the raw response
 * unparsed.
 */
package ru.c17.dcu.data.service

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST
import ru.c17.dcu.data.model.MAuthReq

interface AuthApiService {

    @POST("login")
    suspend fun login(@Body request: MAuthReq): Response<ResponseBody>

}
