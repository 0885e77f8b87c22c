package com.renlarix.sdk.concurrency

import android.os.Handler
import android.os.Looper

/** Runs what is posted to it on the main thread. */
val globalHandler = Handler(Looper.getMainLooper())
