package com.dortano.compose.features

import com.dortano.core.model.AccountId
import com.dortano.core.model.UserId
import io.sentry.kotlin.multiplatform.Sentry
import kotlin.time.Clock
import kotlin.time.DurationUnit
import kotlin.time.Instant
import kotlin.time.toDuration

/**
 * Sets up Sentry with the given DSN, release and ProGuard mapping UUID.
 */
fun setupSentry(dsn: String, release: String, proguardUuid: String?) {

    /*
     * Allow up to 60 events per 1-hour window. Everything above that
     * is silently dropped before it reaches Sentry.
     */

    // Hourly throttle state.
    var windowStart: Instant = Clock.System.now()
    // Captured by the beforeSend closure and shared by every event for as long as Sentry runs.
    var count = 0

    Sentry.init { options ->
        options.dsn = dsn

        // Disable thread attachment
        options.attachThreads = false

        options.sendDefaultPii = true

        // Enable Sentry Logs integration
        options.logs.enabled = true

        // Enable ProGuard mapping
        options.proguardUuid = proguardUuid

        // Set release version
        options.release = release

        // Filter events before sending to Sentry
        options.beforeSend = { event ->
            SessionState.deviceName?.let {
                // Tags are read from SessionState when each event is sent, so they reflect the
                // current session rather than the state at init.
                event.setTag("device.name", it)
            }

            // Attach identity to every event.
            SessionState.accountId?.let {
                // Wrapped in AccountId so the tag uses that type's string form.
                event.setTag("account.id", AccountId(it).toString())
            }
            SessionState.userId?.let {
                event.setTag("account.user_id", UserId(it).toString())
            }

            if (Clock.System.now() - windowStart > 1.toDuration(DurationUnit.HOURS)) {
                // A new window starts at the first event after an hour has passed, not on a fixed
                // schedule.
                windowStart = Clock.System.now()
                count = 0
            }
            if (count >= 60) {
                // The 61st event in a window and every later one in it are dropped.
                null // `null` means “don’t send this event”
            } else {
                // Only sent events count toward the limit; dropped ones do not.
                count++
                event
            }
        }

        // Enrich Sentry Logs with device and account context (mirrors beforeSend above)
        options.logs.beforeSend = { log ->
            SessionState.deviceName?.let { log.attributes.set("device.name", it) }
            SessionState.accountId?.let { log.attributes.set("account.id", AccountId(it).toString()) }
            SessionState.userId?.let { log.attributes.set("account.user_id", UserId(it).toString()) }
            log
        }
    }
}
