package com.renlarix.sdk

import android.util.Log

/** Logs a debug line tagged by its source: the class of an object, or a string itself. */
fun logDebug(source: Any, message: String) {
    Log.d(tagOf(source), message)
}

object StabilityHelper {
    fun logException(source: Any, e: Throwable) {
        Log.e(tagOf(source), e.toString(), e)
    }
}

private fun tagOf(source: Any): String = source as? String ?: source.javaClass.simpleName
