/*
 * Implements LoginUseCase by passing host, email and password straight to AuthRepository.login and
 * returning its String.
 */
package ru.c17.dcu.domain.usecase

import ru.c17.dcu.domain.repository.AuthRepository

class LoginUseCaseImpl(private val loginRepository: AuthRepository): LoginUseCase {
    override suspend fun execute(host: String, email: String, password: String): String =
        loginRepository.login(host, email, password)
}
