package com.renlarix.sdk.crypto

import java.security.MessageDigest

object Crypto {
    /** Lowercase hex SHA-1 of the UTF-8 bytes of [value], or null if the digest fails. */
    fun sha1(value: String): String? = try {
        MessageDigest.getInstance("SHA-1").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }
    } catch (e: Exception) {
        null
    }
}
