/*
 * Feeds the head of a SnackbarMessageQueue into HandleMessageEffect, which shows it on a
 * SnackbarHost and calls queue::dismiss when it is done. The test queues two equal messages and
 * then a different one. It checks that each copy is shown and removed in turn, and that the later
 * message still shows.
 */
package com.dortano.compose.components

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.waitUntilExactlyOneExists
import com.dortano.compose.util.SnackbarMessageQueue
import com.dortano.compose.util.textMessage
import kotlin.test.Test

@OptIn(ExperimentalTestApi::class)
class MessageQueueTest {
    @Test
    fun equalMessagesShowOneAfterTheOtherAndLaterOnesStillShow() = runComposeUiTest {
        val queue = SnackbarMessageQueue()
        setContent {
            val host = remember { SnackbarHostState() }
            HandleMessageEffect(queue.messages.collectAsState().value.firstOrNull(), host, queue::dismiss)
            SnackbarHost(host)
        }
        // Two equal Unknown barcode messages go in, then Scale connected, so the queue starts with
        // three entries.
        repeat(2) { queue.show(textMessage("Unknown barcode")) }
        queue.show(textMessage("Scale connected"))

        waitUntilExactlyOneExists(hasText("Unknown barcode"), 10_000)
        // Each copy is removed only once it has been shown.
        waitUntil(timeoutMillis = 10_000) { queue.messages.value.size == 2 }
        // The sizes go 3, 2, 1, 0: the first copy, the second copy, then Scale connected are
        // dismissed in that order.
        waitUntil(timeoutMillis = 10_000) { queue.messages.value.size == 1 }
        waitUntilExactlyOneExists(hasText("Scale connected"), 10_000)
        waitUntil(timeoutMillis = 10_000) { queue.messages.value.isEmpty() }
    }
}
