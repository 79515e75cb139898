/*
 * Runs a use case as a Flow: a subclass supplies process, and execute wraps each output in
 * Result.Success and turns a failure into a final Result.Error.
 */
package ru.c17.dcu.domain.usecase

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map

import ru.c17.dcu.domain.entity.Result
import ru.c17.dcu.domain.entity.UseCaseException

abstract class UseCase<I: UseCase.Request, O: UseCase.Response>(
    private val configuration: Configuration
) {
    class Configuration(
        val dispatcher: CoroutineDispatcher
    )

    interface Request

    interface Response

    /**
     * flowOn comes before catch, so process and map run on the configured dispatcher while catch
     * still sees their exceptions; after it emits Result.Error, the flow completes.
     */
    fun execute(request: I): Flow<Result<O>> = process(request)
        .map<O, Result<O>> { Result.Success(it) }
        .flowOn(configuration.dispatcher)
        .catch { emit(Result.Error(UseCaseException.createFromThrowable(it))) }

    internal abstract fun process(request: I): Flow<O>
}
