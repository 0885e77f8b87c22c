/*
 * Fills in BaseProvider's hooks for the ID server: a refresh on SDK_STARTED, a one-hour timer, a
 * 24-hour staleness threshold, the app's package name as the request parameter, and the HTTP call
 * that fetches a new identifier. Requests are allowed only in MANAGED mode. The call runs inside a
 * Flow, so its blocking network work happens on a background thread when the Flow is collected,
 * and each outcome becomes an Either.
 */
package com.renlarix.sdk.identity

import android.content.Context
import com.renlarix.sdk.exception.BaseError
import com.renlarix.sdk.exception.Either
import com.renlarix.sdk.exception.ErrorResult
import com.renlarix.sdk.exception.SuccessResult
import com.renlarix.sdk.network.client.HttpError
import com.renlarix.sdk.rx.Flow
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

/** Fetches the user identifier from the ID server at [serverUrl]. */
internal class IdServerProvider(
    override val context: Context,
    private val serverUrl: String,
) : BaseProvider() {

    override val providerType = ExtendedUserIdProviderType.ID_SERVER

    override fun getTriggerSignals() = setOf(IdentifierUpdateSignal.SDK_STARTED)

    override fun getTAG() = "IdServer"

    override fun isAllowedToSendRequest() = mode == ExtendedUserIdProviderMode.MANAGED

    override fun getRefreshTimerDelayMillis() = TimeUnit.HOURS.toMillis(1)

    override fun getRefreshThresholdMillis() = TimeUnit.HOURS.toMillis(24)

    override val httpParamName = "ext_user_id"

    override val freshRequestParams: List<String>
        get() = listOf(context.packageName)

    /**
     * The params are joined with commas, then URL-encoded: ["com.example.app"] gives
     * "?app=com.example.app", and ["a", "b"] gives "?app=a%2Cb".
     */
    override fun identifierRequestUrl(params: List<String>) =
        serverUrl + "?app=" + URLEncoder.encode(params.joinToString(","), "UTF-8")

    override fun apiRequestFlow(params: List<String>): Flow<Either<BaseError, String>> = Flow {
        try {
            val connection = URL(identifierRequestUrl(params)).openConnection() as HttpURLConnection
            try {
                if (connection.responseCode in 200..299) {
                    SuccessResult(connection.inputStream.bufferedReader().use { it.readText().trim() })
                } else {
                    // A missing status message becomes an empty string, and the status code is
                    // kept alongside it.
                    ErrorResult(HttpError.ConnectionError(connection.responseCode, connection.responseMessage.orEmpty()))
                }
            } finally {
                connection.disconnect()
            }
        } catch (e: IOException) {
            // Only an IOException becomes an IoError here. Anything else thrown escapes the work,
            // and Flow delivers it as its own ErrorResult.
            ErrorResult(HttpError.IoError(e.toString()))
        }
    }
}
