/*
 * Defines the exceptions that use cases report: createFromThrowable returns a UseCaseException
 * unchanged and wraps any other throwable in UnknownException.
 */
package ru.c17.dcu.domain.entity

sealed class UseCaseException(cause: Throwable): Throwable(cause) {
    class UnknownException(cause: Throwable): UseCaseException(cause)

    companion object {
        fun createFromThrowable(throwable: Throwable): UseCaseException = when (throwable) {
            is UseCaseException -> throwable
            else -> UnknownException(throwable)
        }
    }
}
