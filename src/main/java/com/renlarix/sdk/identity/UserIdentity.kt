/*
 * Creates the ID-server provider and connects it to the app's lifecycle and the app's listeners.
 * Each start call builds a new provider on the application context, registers one more lifecycle
 * callback for it, and then sends SDK_STARTED. Identifier changes reach the app through
 * onIdentifierUpdated, which calls every registered listener.
 */
package com.renlarix.sdk.identity

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import java.util.concurrent.CopyOnWriteArrayList

/** Starts the user identifier and tells the app when it changes. */
object UserIdentity {
    fun interface Listener {
        fun onIdentifierUpdated(provider: ExtendedUserIdProvider)
    }

    /**
     * The copy-on-write list lets onIdentifierUpdated iterate over a snapshot, so a listener that
     * removes itself during the call causes no ConcurrentModificationException.
     */
    internal val listeners = CopyOnWriteArrayList<Listener>()

    /** Call once; [serverUrl] is the ID server's address. */
    fun start(context: Context, serverUrl: String): ExtendedUserIdProvider {
        val provider = IdServerProvider(context.applicationContext, serverUrl)
        (context.applicationContext as Application).registerActivityLifecycleCallbacks(LifecycleCallbacks(provider))
        provider.handleSdkStateChanged(setOf(IdentifierUpdateSignal.SDK_STARTED))
        return provider
    }

    fun addListener(listener: Listener) {
        // Adding the same listener twice gets it called twice, and removeListener drops only one
        // occurrence.
        listeners += listener
    }

    fun removeListener(listener: Listener) {
        listeners -= listener
    }
}

internal fun onIdentifierUpdated(provider: ExtendedUserIdProvider) =
    UserIdentity.listeners.forEach { it.onIdentifierUpdated(provider) }

/** The app is in the foreground while at least one of its activities is started. */
private class LifecycleCallbacks(private val lifecycle: ApplicationLifecycle) : Application.ActivityLifecycleCallbacks {
    private var startedActivities = 0

    override fun onActivityStarted(activity: Activity) {
        // The check uses the old count: the first start (0 to 1) reports foreground. When
        // switching activities, the new one starts (1 to 2) before the old one stops (2 to 1), so
        // no background report fires in between.
        if (startedActivities++ == 0) lifecycle.onApplicationInForeground()
    }

    override fun onActivityStopped(activity: Activity) {
        if (--startedActivities == 0) lifecycle.onApplicationInBackground()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityResumed(activity: Activity) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit
}
