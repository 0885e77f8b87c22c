package com.renlarix.sdk.internal

import android.content.Context
import android.os.Handler
import kotlin.concurrent.thread

/**
 * Once started, runs [listener] every [intervalMillis] until [reset]; the first run comes at
 * [start] when [runAtStart] is set, else one interval later.
 */
class IntervalTaskRunner(
    context: Context,
    private val intervalMillis: Long,
    private val runAtStart: Boolean,
    private val listener: Listener,
) {
    fun interface Listener {
        fun onRun()
    }

    /** Whether the listener runs off the main thread. */
    var runInBackground = true

    private val handler = Handler(context.mainLooper)

    private val task = object : Runnable {
        override fun run() {
            // Scheduled before the run, so a listener that resets the runner stops it.
            handler.postDelayed(this, intervalMillis)
            if (runInBackground) thread { listener.onRun() } else listener.onRun()
        }
    }

    /** Starts the interval, or starts it over when running. */
    fun start() {
        reset()
        if (runAtStart) handler.post(task) else handler.postDelayed(task, intervalMillis)
    }

    fun reset() {
        handler.removeCallbacks(task)
    }
}
