/*
 * Keeps two process-wide privacy switches. One is a volatile flag, so a write on one thread is
 * seen by the next read on another. The other is a concurrent set that lists only disabled
 * vendors, so a vendor never named counts as enabled.
 */
package com.renlarix.sdk.privacy

import java.util.concurrent.ConcurrentHashMap

/** The app's privacy choices, which the SDK reads at each use. */
object PrivacyCenter {
    @Volatile
    private var limitedToSendUserData = false
    private val disabledVendors = ConcurrentHashMap.newKeySet<String>()

    fun isSdkLimitedToSendUserData(): Boolean = limitedToSendUserData

    fun setSdkLimitedToSendUserData(limited: Boolean) {
        limitedToSendUserData = limited
    }

    fun isVendorEnabled(vendorPartner: String): Boolean = vendorPartner !in disabledVendors

    fun setVendorEnabled(vendorPartner: String, enabled: Boolean) {
        if (enabled) disabledVendors.remove(vendorPartner) else disabledVendors.add(vendorPartner)
    }
}
