/*
 * Keeps one vendor's user identifier, set directly by the host app or fetched from a server, and
 * hides it whenever the privacy checks in isEnabled fail. handleSdkStateChanged loads a stored
 * identifier when none is in memory, then calls refreshIdentifier if requests are allowed and a
 * trigger signal is present. refreshIdentifier compares a SHA-1 hash of the request params with
 * the hash of the last successful response, and either restarts the interval timer or sends a
 * request. Each accepted result updates userIdentifier, calls onIdentifierUpdated and writes to
 * prefs. While the app is in the background, refreshes are deferred through
 * refreshWhenGoesToForeground and run again on return to the foreground.
 */
package com.renlarix.sdk.identity

import com.renlarix.sdk.StabilityHelper
import com.renlarix.sdk.concurrency.globalHandler
import com.renlarix.sdk.crypto.Crypto
import com.renlarix.sdk.exception.BaseError
import com.renlarix.sdk.exception.Either
import com.renlarix.sdk.exception.ErrorResult
import com.renlarix.sdk.exception.ExceptionHandlingStrategy
import com.renlarix.sdk.exception.SuccessResult
import com.renlarix.sdk.internal.IntervalTaskRunner
import com.renlarix.sdk.logDebug
import com.renlarix.sdk.network.client.HttpError
import com.renlarix.sdk.privacy.PrivacyCenter
import com.renlarix.sdk.rx.Flow

/**
 * Base ExtendedUserIdProvider implementation.
 * Manages a user identifier, its refresh from the server and its storage.
 */
@SuppressWarnings("TooManyFunctions")
internal abstract class BaseProvider : ExtendedUserIdProvider, ApplicationLifecycle {

    /**
     * Time of the newest request sent; a response whose captured timestamp no longer matches is
     * dropped, so only the latest request can update the identifier.
     */
    protected var lastRequestTimestamp: Long? = null

    override var mode: ExtendedUserIdProviderMode = ExtendedUserIdProviderMode.MANAGED
        protected set(newValue) {
            logDebug(this, "Change ${getTAG()} Provider Mode from $field to $newValue")
            field = newValue
        }

    /**
     * Hash of the params behind the last successful managed response, also restored from prefs;
     * while empty it never matches, so refreshIdentifier always sends a request.
     */
    var validParamsHash: String = ""
        private set

    /**
     * The getter returns null while isEnabled is false, so toHttpParams and getUserIdValueOrNull
     * hide the value without clearing the field.
     */
    var userIdentifier: String? = null
        get() = if (isEnabled) field else null
        protected set

    protected var isInForeground: Boolean = true

    /**
     * Built lazily, so getRefreshTimerDelayMillis is first called on use rather than during
     * base-class construction; each timer tick calls refreshIdentifier.
     */
    protected val taskRunner: IntervalTaskRunner by lazy {
        IntervalTaskRunner(
            context,
            getRefreshTimerDelayMillis(),
            false,
            IntervalTaskRunner.Listener { refreshIdentifier() }
        ).apply {
            runInBackground = false
        }
    }

    /**
     * Set when a refresh was requested while the application was in the background.
     * When the application goes to the foreground and this flag is set, the identifier is refreshed.
     */
    protected var refreshWhenGoesToForeground: Boolean = false

    // Provider can be disabled by Privacy Center immediately at any time.
    override val isEnabled: Boolean
        get() = !PrivacyCenter.isSdkLimitedToSendUserData() &&
                PrivacyCenter.isVendorEnabled(providerType.vendorPartner)

    /**
     * Sets a user identifier directly and switches the Provider mode to DIRECT.
     *
     * If the value is an empty string, the Provider mode goes back to MANAGED,
     * the stored identifier is removed and a new one is requested from the backend.
     */
    override fun setDirectUserIdValue(value: String) {
        // A disabled vendor ignores direct values entirely, including the empty string that would
        // switch back to MANAGED.
        if (!isEnabled) {
            logDebug(this, "Vendor ${getTAG()} is disabled and can't be changed direct user ID to: $value")
            return
        }
        logDebug(this, "Set direct UserId value for ${getTAG()}: $value")
        try {
            if (value.isEmpty()) {
                // An empty value while already MANAGED does nothing, so repeated clears do not
                // trigger extra requests.
                if (mode == ExtendedUserIdProviderMode.MANAGED) return // Already have a MANAGED mode
                logDebug(this, "A UserId value is an empty string. Switch Provider Mode to MANAGED")
                userIdentifier = null
                mode = ExtendedUserIdProviderMode.MANAGED
                // The value is cleared in memory and prefs and listeners are notified before a
                // fresh managed identifier is requested.
                clearExtUserIdFromPrefs(this)
                onIdentifierUpdated(this)
                refreshIdentifier()
                return
            }
            logDebug(this, "Apply ${getTAG()} new identifier and switch to a DIRECT Mode. New identifier: $value")
            mode = ExtendedUserIdProviderMode.DIRECT
            taskRunner.reset()
            // A direct value is stored with an empty params hash.
            onNewUserIdentifierReceived(ExtendedUserIdProviderMode.DIRECT, value, "")
        } catch (e: Throwable) {
            StabilityHelper.logException(this, e)
        }
    }

    protected abstract fun getTAG(): String

    protected abstract fun isAllowedToSendRequest(): Boolean
    protected abstract fun getRefreshTimerDelayMillis(): Long
    protected abstract fun getRefreshThresholdMillis(): Long

    protected abstract val httpParamName: String
    protected abstract val freshRequestParams: List<String>
    protected abstract fun identifierRequestUrl(params: List<String>): String
    protected abstract fun apiRequestFlow(params: List<String>): Flow<Either<BaseError, String>>

    /**
     * Gives an empty map when there is no identifier or the vendor is disabled.
     */
    override fun toHttpParams(): Map<String, String> =
        userIdentifier?.let { mapOf(httpParamName to it) } ?: emptyMap()

    override fun handleSdkStateChanged(signals: Set<IdentifierUpdateSignal>) {
        if (!isEnabled) {
            logDebug(this, "Vendor ${getTAG()} is disabled and can't handle config change with signals: $signals")
            return
        }
        logDebug(this, "SDK config has been changed with signals: $signals, check a ${getTAG()} identifier.")
        // Prefs are read only while no identifier is in memory; only the first stored identifier
        // is used, and the mode and hash are restored with it.
        if (userIdentifier == null) {
            loadExtUserIdFromPrefs(this)?.let { (mode, identifier, paramsHash) ->
                this.mode = mode
                validParamsHash = paramsHash
                logDebug(
                    this,
                    "${getTAG()} identifier has been loaded: ${identifier.firstOrNull()} " +
                            "with params hash: $validParamsHash"
                )
                userIdentifier = identifier.firstOrNull()
                onIdentifierUpdated(this)
            }
        }
        if (!isAllowedToSendRequest()) {
            logDebug(this, "${getTAG()} is not allowed to refresh identifier from server")
            return
        }
        // Only trigger signals lead to a refresh; any other change stops after the prefs load
        // above.
        if (!hasAtLeastOneTriggerSignal(this, signals)) {
            logDebug(
                this,
                "${getTAG()} will not refresh identifier because requested signals " +
                        "are not a trigger signals. Requested signals: $signals, " +
                        "trigger signals: ${getTriggerSignals()}"
            )
            return
        }
        // In the background, the refresh is only flagged; onApplicationInForeground runs it later.
        if (!isInForeground) {
            refreshWhenGoesToForeground = true
            return
        }
        refreshIdentifier()
    }

    internal fun refreshIdentifier() {
        if (!isInForeground) {
            refreshWhenGoesToForeground = true
            return
        }
        logDebug(this, "---\n${getTAG()} requested to refresh an identifier")
        taskRunner.reset()
        if (!isAllowedToSendRequest()) {
            logDebug(this, "${getTAG()} is not allowed to send http request. Current mode is $mode.")
            return
        }

        // For params ["x", "y"], the hash is SHA-1 of "x&y".
        val params = freshRequestParams
        val paramsHash = getSHA1Params(params)
        // An outdated identifier is always requested again. Otherwise, a non-empty matching hash
        // skips the request and only restarts the timer through globalHandler.
        if (identifierIsOutdated(this, getRefreshThresholdMillis())) {
            logDebug(this, "${getTAG()} identifier is outdated and will be forced to refresh")
        } else if (validParamsHash.isNotEmpty() && validParamsHash == paramsHash) {
            logDebug(
                this,
                "${getTAG()} has already valid identifier for params: $params. " +
                        "Params hash matches and is: $validParamsHash"
            )
            globalHandler.post { taskRunner.start() }
            return
        }
        // The timestamp is stored before sending, so any earlier request still in flight becomes
        // stale at once.
        val timestamp = System.currentTimeMillis().also { lastRequestTimestamp = it }
        logDebug(this, "Send ${getTAG()} Http Request")
        // Outer results that are not SuccessResult are skipped. The inner Either holds the
        // request's own success or error.
        apiRequestFlow(params).collect { result ->
            if (result !is SuccessResult) return@collect
            val requestResult = result.value
            // Ignore responses of outdated requests
            if (timestamp != lastRequestTimestamp || !isAllowedToSendRequest()) return@collect
            if (requestResult is ErrorResult) {
                onNewUserIdentifierError(requestResult.value)
            } else if (requestResult is SuccessResult) {
                validParamsHash = paramsHash
                onNewUserIdentifierReceived(ExtendedUserIdProviderMode.MANAGED, requestResult.value, paramsHash)
            }
            // The timer restarts after every accepted response, error or success; in the
            // background the restart becomes a deferred refresh.
            if (isInForeground) {
                taskRunner.start()
            } else {
                refreshWhenGoesToForeground = true
            }
        }
    }

    private fun onNewUserIdentifierReceived(
        providerMode: ExtendedUserIdProviderMode,
        userIdentifier: String,
        paramsHash: String,
    ) {
        val strategy = ExceptionHandlingStrategy.LogAndIgnore
        try {
            logDebug(this, "Received new ${getTAG()} identifier in mode $providerMode. Identifier value: $userIdentifier")
            // The value is set in memory, listeners are notified, then it is persisted; a throw at
            // any step is caught here, so the caller continues.
            this.userIdentifier = userIdentifier
            onIdentifierUpdated(this)
            storeExtUserIdInPrefs(this, providerMode, userIdentifier, paramsHash)
        } catch (e: Throwable) {
            when (strategy) {
                ExceptionHandlingStrategy.LogAndIgnore -> StabilityHelper.logException("[Automatically caught]", e)
                ExceptionHandlingStrategy.Ignore -> Unit
            }
        }
    }

    private fun onNewUserIdentifierError(error: BaseError) {
        // ConnectionError is listed before the broader HttpError branch because when takes the
        // first branch that matches.
        when (error) {
            is HttpError.ConnectionError -> {
                logDebug(
                    this,
                    "Can't update ${getTAG()} identifier due to network error " +
                            "with status code ${error.statusCode} and message: ${error.message}"
                )
            }

            is HttpError -> {
                logDebug(
                    this,
                    "Can't update ${getTAG()} identifier due to network error: ${error.message}"
                )
            }

            else -> {
                logDebug(
                    this,
                    "Can't update ${getTAG()} identifier due to error: ${error.message}"
                )
            }
        }
    }

    override fun getUserIdValueOrNull(): String? = userIdentifier

    override fun onApplicationInBackground() {
        isInForeground = false
    }

    // When application goes to the Foreground and a refresh was postponed
    // while in the background, the identifier is refreshed immediately.
    override fun onApplicationInForeground() {
        isInForeground = true
        // When disabled, a pending refresh flag stays set for a later foreground event.
        if (!isEnabled) return
        if (refreshWhenGoesToForeground) {
            refreshWhenGoesToForeground = false
            // The refresh is posted to globalHandler instead of running inside the lifecycle
            // callback.
            globalHandler.post { refreshIdentifier() }
        }
    }

    /**
     * If Crypto.sha1 returns null, the joined string itself serves as the hash.
     */
    private fun getSHA1Params(params: List<String>): String =
        params.joinToString("&")
            .let { joined -> Crypto.sha1(joined) ?: joined }
}
