package com.renlarix.sdk.network.client

import com.renlarix.sdk.exception.BaseError

sealed class HttpError(message: String) : BaseError(message) {
    /** The server answered with a status that is not a success. */
    class ConnectionError(val statusCode: Int, message: String) : HttpError(message)

    /** The request failed without a status. */
    class IoError(message: String) : HttpError(message)
}
