/*
 * Keeps one provider's identifier in a SharedPreferences file named after its provider type, so
 * providers of the same type share these values and different types never mix. Storing writes the
 * mode, identifier, params hash and a wall-clock store time in one edit. Loading treats the
 * identifier as the sign that anything is stored. Clearing removes every key, which also makes
 * identifierIsOutdated report true.
 */
package com.renlarix.sdk.identity

import android.content.Context
import android.content.SharedPreferences

private const val MODE = "mode"
private const val IDENTIFIER = "identifier"
private const val PARAMS_HASH = "params_hash"
private const val STORED_AT = "stored_at"

private fun prefs(provider: ExtendedUserIdProvider): SharedPreferences =
    provider.context.getSharedPreferences("ext_user_id_${provider.providerType.name}", Context.MODE_PRIVATE)

internal fun storeExtUserIdInPrefs(
    provider: ExtendedUserIdProvider,
    mode: ExtendedUserIdProviderMode,
    identifier: String,
    paramsHash: String,
) {
    prefs(provider).edit()
        .putString(MODE, mode.name)
        .putString(IDENTIFIER, identifier)
        .putString(PARAMS_HASH, paramsHash)
        .putLong(STORED_AT, System.currentTimeMillis())
        .apply()
}

/** The stored mode, identifiers and params hash, or null when nothing is stored. */
internal fun loadExtUserIdFromPrefs(
    provider: ExtendedUserIdProvider,
): Triple<ExtendedUserIdProviderMode, List<String>, String>? {
    val prefs = prefs(provider)
    // MODE and PARAMS_HASH must have been written together with the identifier, as
    // storeExtUserIdInPrefs does, or the !! below throws.
    val identifier = prefs.getString(IDENTIFIER, null) ?: return null
    val mode = ExtendedUserIdProviderMode.valueOf(prefs.getString(MODE, null)!!)
    return Triple(mode, listOf(identifier), prefs.getString(PARAMS_HASH, null)!!)
}

internal fun clearExtUserIdFromPrefs(provider: ExtendedUserIdProvider) {
    prefs(provider).edit().clear().apply()
}

/** True when the identifier was stored longer than [thresholdMillis] ago, or none is stored. */
internal fun identifierIsOutdated(provider: ExtendedUserIdProvider, thresholdMillis: Long): Boolean {
    val prefs = prefs(provider)
    // The comparison is strictly greater: with a 24-hour threshold, a value stored at 10:00 and
    // read at 10:00 the next day is not yet outdated, and one millisecond later it is.
    return !prefs.contains(STORED_AT) || System.currentTimeMillis() - prefs.getLong(STORED_AT, 0) > thresholdMillis
}

/**
 * An empty signal set gives false.
 */
internal fun hasAtLeastOneTriggerSignal(provider: ExtendedUserIdProvider, signals: Set<IdentifierUpdateSignal>): Boolean =
    signals.any { it in provider.getTriggerSignals() }
