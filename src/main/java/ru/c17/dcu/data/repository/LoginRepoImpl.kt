/*
 * Turns a remote login call into a readable status string and never returns an error value or
 * throws one, except for cancellation. A successful HTTP response is parsed as JSON and reported
 * by its success flag. A failed response is reported by its status code and the message from its
 * error body. Any other exception becomes a text message. The token reaches the caller only
 * embedded in the success string.
 */
package ru.c17.dcu.data.repository

import kotlinx.coroutines.CancellationException
import org.json.JSONObject
import ru.c17.dcu.data.datasource.RemoteDataSource
import ru.c17.dcu.domain.repository.AuthRepository

class LoginRepoImpl(
    private val remoteDataSource: RemoteDataSource
) : AuthRepository {
    override suspend fun login(host: String, email: String, password: String): String {
        return try {
            val response = remoteDataSource.login(host, email, password)
            if (response.isSuccessful) {
                // Успешный ответ
                val responseBody = response.body()?.string()
                if (responseBody != null) {
                    val jsonResponse = JSONObject(responseBody)
                    // getBoolean, getJSONObject and getString throw JSONException when a key is
                    // missing, so a malformed success body ends in the generic catch below.
                    if (jsonResponse.getBoolean("success")) {
                        val data = jsonResponse.getJSONObject("data")
                        val token = data.getString("token")
                        "Login successful: ${data.getString("name")} (Token: $token)"
                    } else {
                        "Login failed: ${jsonResponse.getString("message")}"
                    }
                } else {
                    "Empty response body"
                }
            } else {
                // Ошибка с неуспешным кодом ответа (например, 401)
                val errorBody = response.errorBody()?.string()
                // An error body that is not JSON makes the JSONObject constructor throw, so the
                // caller gets the exception text instead of the status code.
                val errorMessage = errorBody?.let { JSONObject(it).optString("message", "Unknown error occurred") }
                    ?: "Unknown error occurred"
                println("Error Body: $errorBody") // Выводим тело ошибки для отладки
                "Error: ${response.code()} - $errorMessage"
            }
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation keeps propagating and is not swallowed by
            // the Exception catch.
            throw e
        } catch (e: Exception) {
            println("Exception: ${e.message}") // Логируем исключение
            "Exception occurred: ${e.message}"
        }
    }
}
