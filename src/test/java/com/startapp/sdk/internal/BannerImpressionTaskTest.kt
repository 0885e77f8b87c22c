/*
 * Pins down BannerImpressionTask.run: the listener receives the very view passed in. Whatever a
 * listener fails with, including a null listener, is logged under BannerErrorReporter's tag
 * instead of escaping run.
 */
package com.startapp.sdk.internal

import android.view.View
import com.startapp.sdk.ads.banner.BannerListener
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class BannerImpressionTaskTest {
    private val context = RuntimeEnvironment.getApplication()
    private val view = View(context)

    @Test
    fun impressionReachesTheListenerWithTheView() {
        var seen: View? = null
        BannerImpressionTask({ seen = it }, view, context).run()
        assertSame(view, seen)
    }

    @Test
    fun whatTheListenerThrowsIsReportedNotPropagated() {
        val failure = IllegalStateException("listener failed")
        val listener = BannerListener { throw failure }
        BannerImpressionTask(listener, view, context).run()
        BannerImpressionTask(null, view, context).run()

        // Log entries come back in the order they were logged, so index 0 belongs to the throwing
        // listener and index 1 to the null one.
        val reported = ShadowLog.getLogsForTag(BannerErrorReporter.TAG).map { it.throwable }
        assertSame(failure, reported[0])
        assertTrue(reported[1] is NullPointerException)
    }
}
