/*
 * Builds Retrofit clients for the auth API. They all share one OkHttpClient, which logs each call
 * and adds an Accept: application/json header. Every call to createAuthApiService builds a new
 * Retrofit for the given base URL, with Gson for JSON conversion.
 */
package ru.c17.dcu.data

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import ru.c17.dcu.data.service.AuthApiService

object RetrofitInstance {

    // Request/response bodies carry credentials, so only the request line and status are logged
    val loggingInterceptor = HttpLoggingInterceptor().apply {
        level = HttpLoggingInterceptor.Level.BASIC
    }

    /**
     * Application interceptors run in the order they are added, so the logger sees the request
     * before this header is attached.
     */
    private val headerInterceptor = Interceptor { chain ->
        val request = chain.request().newBuilder()
            .addHeader("Accept", "application/json")
            .build()
        chain.proceed(request)
    }

    /**
     * A single client means every service it creates shares one connection pool.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .addInterceptor(loggingInterceptor)
        .addInterceptor(headerInterceptor)
        .build()


    /**
     * Retrofit rejects a base URL that does not end in "/" and throws IllegalArgumentException.
     */
    fun createAuthApiService(baseUrl: String): AuthApiService {
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(AuthApiService::class.java)
    }
}
