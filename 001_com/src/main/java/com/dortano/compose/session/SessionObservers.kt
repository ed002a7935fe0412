package com.dortano.compose.session

/**
 * Hands user activity seen anywhere in the program (Main's AWT listener calls [onActivity] for
 * every key and mouse event) to the session that is shown, which restarts its idle timer.
 */
object SessionObservers {
    @Volatile
    private var callback: ActivityCallback? = null

    /** Sets the callback of the session shown now; null when it leaves. */
    fun onSessionStop(callback: ActivityCallback?) {
        this.callback = callback
    }

    fun onActivity() {
        callback?.onActivity()
    }
}
