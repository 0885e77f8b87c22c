package com.renlarix.sdk.rx

import com.renlarix.sdk.concurrency.globalHandler
import com.renlarix.sdk.exception.Either
import com.renlarix.sdk.exception.ErrorResult
import com.renlarix.sdk.exception.SuccessResult
import kotlin.concurrent.thread

/** Work that runs off the main thread; its result, or what it threw, is delivered on the main thread. */
class Flow<T>(private val work: () -> T) {
    fun collect(block: (Either<Throwable, T>) -> Unit) {
        thread {
            val result: Either<Throwable, T> = try {
                SuccessResult(work())
            } catch (e: Throwable) {
                ErrorResult(e)
            }
            globalHandler.post { block(result) }
        }
    }
}
