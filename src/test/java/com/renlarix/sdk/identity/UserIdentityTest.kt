/*
 * Drives UserIdentity end to end under Robolectric against a local IdServer that answers each
 * request with a new UUID, so a changed value proves that a new request was answered. Tasks posted
 * to the main looper run only when the test idles it, and timer delays pass only through idleFor.
 * The tests read the provider's SharedPreferences file directly to check what was stored, and
 * rewrite its store time to make the identifier outdated.
 */
package com.renlarix.sdk.identity

import android.app.Activity
import android.content.Context
import android.os.Looper
import com.renlarix.sdk.identity.ExtendedUserIdProviderMode.DIRECT
import com.renlarix.sdk.identity.ExtendedUserIdProviderMode.MANAGED
import com.renlarix.sdk.privacy.PrivacyCenter
import com.sun.net.httpserver.HttpServer
import idserver.IdServer
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.net.InetSocketAddress
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class UserIdentityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("ext_user_id_ID_SERVER", Context.MODE_PRIVATE)
    private val looper = shadowOf(Looper.getMainLooper())
    private var server: HttpServer = IdServer.start(0)
    private val url = "http://127.0.0.1:${server.address.port}/id"
    private val updates = mutableListOf<String?>()
    private val listener = UserIdentity.Listener { updates += it.getUserIdValueOrNull() }
    private val vendor = ExtendedUserIdProviderType.ID_SERVER.vendorPartner

    @Before
    fun addListener() = UserIdentity.addListener(listener)

    @After
    fun tearDown() {
        // UserIdentity and PrivacyCenter are objects whose state outlives this test instance, so
        // each test removes its listener and turns the privacy limits off.
        UserIdentity.removeListener(listener)
        PrivacyCenter.setSdkLimitedToSendUserData(false)
        PrivacyCenter.setVendorEnabled(vendor, true)
        server.stop(0)
    }

    private fun start() = UserIdentity.start(app, url).also { p -> awaitUntil { p.getUserIdValueOrNull() != null } }

    /**
     * Idles before each check because background results reach the provider only as tasks posted
     * to the main looper. 1000 rounds with a 10 ms sleep allow about ten seconds before failing.
     */
    private fun awaitUntil(condition: () -> Boolean) {
        repeat(1000) {
            looper.idle()
            if (condition()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    /** Gives a request, had one been sent, time to be answered. */
    private fun settle() {
        Thread.sleep(300)
        looper.idle()
    }

    /**
     * A store time of 0 makes the age equal to the whole current time, far past the 24-hour
     * threshold. commit writes synchronously, before the next step runs.
     */
    private fun ageStoredIdentifier() = prefs.edit().putLong("stored_at", 0).commit()

    private fun timerTick() = looper.idleFor(Duration.ofHours(1))

    private fun storedIdentifier() = prefs.getString("identifier", null)

    @Test
    fun startFetchesStoresAndSharesTheIdentifier() {
        val provider = start()
        val id = provider.getUserIdValueOrNull()!!
        assertEquals(mapOf("ext_user_id" to id), provider.toHttpParams())
        assertEquals(id, storedIdentifier())
        assertEquals(listOf(id), updates)
    }

    @Test
    fun timerRequestsOnlyWhenTheIdentifierIsOutdated() {
        val provider = start()
        val id = provider.getUserIdValueOrNull()
        // The stored time is only moments old, far under 24 hours, so this tick must leave the
        // identifier unchanged.
        timerTick()
        settle()
        assertEquals(id, provider.getUserIdValueOrNull())

        ageStoredIdentifier()
        timerTick()
        awaitUntil { provider.getUserIdValueOrNull() != id }
        assertEquals(provider.getUserIdValueOrNull(), storedIdentifier())
    }

    @Test
    fun errorStatusKeepsTheOldIdentifier() {
        val provider = start()
        val id = provider.getUserIdValueOrNull()
        server.stop(0)
        // A bare HttpServer with no context answers every path with 404, on the same port the
        // provider still uses.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", server.address.port), 0).apply { start() }
        ageStoredIdentifier()
        timerTick()
        awaitUntil { ShadowLog.getLogsForTag("IdServerProvider").any { "status code 404" in it.msg } }
        assertEquals(id, provider.getUserIdValueOrNull())
        assertEquals(id, storedIdentifier())
    }

    @Test
    fun directIdentifierStopsRefreshesUntilEmptied() {
        val provider = start()
        val managed = provider.getUserIdValueOrNull()
        provider.setDirectUserIdValue("direct-id")
        assertEquals(DIRECT, provider.mode)
        assertEquals(mapOf("ext_user_id" to "direct-id"), provider.toHttpParams())
        assertEquals("direct-id", storedIdentifier())
        ageStoredIdentifier()
        timerTick()
        settle()
        assertEquals("direct-id", provider.getUserIdValueOrNull())

        // An empty direct value returns the provider to MANAGED, clears the stored values and
        // triggers a new fetch.
        provider.setDirectUserIdValue("")
        assertEquals(MANAGED, provider.mode)
        assertNull(storedIdentifier())
        awaitUntil { provider.getUserIdValueOrNull() != null }
        assertNotEquals(managed, provider.getUserIdValueOrNull())
    }

    @Test
    fun emptyDirectValueWhileManagedChangesNothing() {
        val provider = start()
        val id = provider.getUserIdValueOrNull()
        ageStoredIdentifier()
        // While in MANAGED mode, an empty direct value must trigger no request even though the
        // identifier is outdated, so the listener stays at one call.
        provider.setDirectUserIdValue("")
        settle()
        assertEquals(id, provider.getUserIdValueOrNull())
        assertEquals(listOf(id), updates)
    }

    @Test
    fun stateChangeRestoresStoredIdentifierAndRefreshesOnlyOnTrigger() {
        val first = start()
        val id = first.getUserIdValueOrNull()
        // There is no waiting here: the second provider must take the identifier from the shared
        // prefs file during start.
        val second = UserIdentity.start(app, url)
        assertEquals(id, second.getUserIdValueOrNull())

        ageStoredIdentifier()
        // An empty signal set contains no trigger signal, so the outdated identifier must stay
        // until SDK_STARTED is sent.
        second.handleSdkStateChanged(emptySet())
        settle()
        assertEquals(id, second.getUserIdValueOrNull())
        second.handleSdkStateChanged(setOf(IdentifierUpdateSignal.SDK_STARTED))
        awaitUntil { second.getUserIdValueOrNull() != id }

        first.setDirectUserIdValue("direct-id")
        val third = UserIdentity.start(app, url)
        settle()
        assertEquals(DIRECT, third.mode)
        assertEquals("direct-id", third.getUserIdValueOrNull())
    }

    @Test
    fun privacyHidesTheIdentifierAndRefusesChanges() {
        val provider = start()
        val id = provider.getUserIdValueOrNull()
        PrivacyCenter.setSdkLimitedToSendUserData(true)
        assertNull(provider.getUserIdValueOrNull())
        assertEquals(emptyMap<String, String>(), provider.toHttpParams())
        // This call is refused while the limit is on, so the managed value returns once the limit
        // is lifted.
        provider.setDirectUserIdValue("direct-id")
        PrivacyCenter.setSdkLimitedToSendUserData(false)
        assertEquals(id, provider.getUserIdValueOrNull())

        PrivacyCenter.setVendorEnabled(vendor, false)
        assertNull(provider.getUserIdValueOrNull())
        assertEquals(MANAGED, provider.mode)
    }

    @Test
    fun refreshPostponedInTheBackgroundRunsOnReturn() {
        val provider = start()
        val id = provider.getUserIdValueOrNull()
        // setup starts the only activity, and stop takes the started count back to 0, which puts
        // the app in the background.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().stop()
        ageStoredIdentifier()
        provider.handleSdkStateChanged(setOf(IdentifierUpdateSignal.SDK_STARTED))
        settle()
        assertEquals(id, provider.getUserIdValueOrNull())

        activity.restart()
        awaitUntil { provider.getUserIdValueOrNull() != id }

        activity.stop()
        provider.setDirectUserIdValue("direct-id")
        provider.setDirectUserIdValue("")
        settle()
        // Emptying the direct value in the background clears it, but the fetch must wait for the
        // next return to the foreground.
        assertNull(provider.getUserIdValueOrNull())
        activity.restart()
        awaitUntil { provider.getUserIdValueOrNull() != null }
    }
}
