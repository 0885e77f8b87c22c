package com.renlarix.sdk.identity

import android.content.Context

/** Holds a user identifier that ad requests carry. */
interface ExtendedUserIdProvider {
    val context: Context
    val providerType: ExtendedUserIdProviderType
    val mode: ExtendedUserIdProviderMode

    /** False while PrivacyCenter limits user data or turns the provider's vendor off. */
    val isEnabled: Boolean

    /** The signals on which the identifier is refreshed from the server. */
    fun getTriggerSignals(): Set<IdentifierUpdateSignal>

    fun setDirectUserIdValue(value: String)

    fun toHttpParams(): Map<String, String>

    fun handleSdkStateChanged(signals: Set<IdentifierUpdateSignal>)

    fun getUserIdValueOrNull(): String?
}

interface ApplicationLifecycle {
    fun onApplicationInBackground()
    fun onApplicationInForeground()
}

enum class ExtendedUserIdProviderMode { MANAGED, DIRECT }

enum class ExtendedUserIdProviderType(val vendorPartner: String) {
    ID_SERVER("id-server"),
}

enum class IdentifierUpdateSignal { SDK_STARTED }
