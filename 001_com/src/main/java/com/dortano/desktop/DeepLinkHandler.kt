package com.dortano.desktop

import dev.zacsweers.metro.AppScope
import dev.zacsweers.metro.Inject
import dev.zacsweers.metro.SingleIn
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * The "scrapgolem:" URLs the program is started with or handed by a later start; the window comes to
 * the front for each one (an empty URL only brings it up).
 */
@Inject
@SingleIn(AppScope::class)
class DeepLinkHandler {
    private val received = MutableSharedFlow<String?>(replay = 1, extraBufferCapacity = 8)

    fun handle(url: String) {
        received.tryEmit(url)
    }

    fun urls(): Flow<String?> = received
}
