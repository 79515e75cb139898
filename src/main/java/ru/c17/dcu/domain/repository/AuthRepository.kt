/*
 * Declares a suspending login against a host that returns a String.
 */
package ru.c17.dcu.domain.repository

interface AuthRepository {
    suspend fun login(host: String, email: String, password: String): String
}
