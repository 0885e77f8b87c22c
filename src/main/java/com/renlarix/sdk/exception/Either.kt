/*
 * A two-way result: ErrorResult holds a failure and SuccessResult a value, and Nothing on the
 * unused side lets either one fit any Either.
 */
package com.renlarix.sdk.exception

/** Either an [ErrorResult] or a [SuccessResult]. */
sealed class Either<out A, out B>

class ErrorResult<out A>(val value: A) : Either<A, Nothing>()

class SuccessResult<out B>(val value: B) : Either<Nothing, B>()

open class BaseError(val message: String)

enum class ExceptionHandlingStrategy { LogAndIgnore, Ignore }
