/*
 * Declares the login operation: host, email and password in, String out.
 */
package ru.c17.dcu.domain.usecase

interface LoginUseCase {
    suspend fun execute(host: String, email: String, password: String): String
}
