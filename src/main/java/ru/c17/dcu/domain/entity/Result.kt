/*
 * Wraps an outcome as either a non-null success value or a UseCaseException.
 */
package ru.c17.dcu.domain.entity

sealed class Result<out T> {
    data class Success <T : Any>(val data: T): Result<T>()

    class Error(val exception: UseCaseException): Result<Nothing>()
}
