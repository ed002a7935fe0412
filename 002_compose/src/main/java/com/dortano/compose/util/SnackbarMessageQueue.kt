package com.dortano.compose.util

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Pushes out snackbar messages (in a queue!) to a compose ui
 * 
 * @constructor Creates a new compose snackbar host message handling instance
 */
class SnackbarMessageQueue : MessageSink {

    /**
     * Starts empty, and every change replaces the whole list.
     */
    private val mutableMessages = MutableStateFlow<List<SnackbarMessage>>(emptyList())

    val messages = mutableMessages.asStateFlow()

    /**
     * Enqueues a new message for displaying it via UI
     *
     * @param message The message to enqueue
     */
    override fun show(message: SnackbarMessage) = mutableMessages.update { currentMessages ->
        currentMessages + message
    }

    /**
     * Removes a currently active message
     *
     * @param message The message to remove
     */
    override fun dismiss(message: SnackbarMessage) = mutableMessages.update { currentMessages ->
        currentMessages - message
    }

    /**
     * Creates a new instance factory
     */
    class SnackbarMessageQueueFactory private constructor() :
        dev.zacsweers.metro.internal.Factory<SnackbarMessageQueue> {

        companion object {

            /**
             * Creates a new factory
             *
             * @return The created factory
             */
            @JvmStatic
            fun createFactory() = SnackbarMessageQueueFactory()

            /**
             * Every call returns a new queue; nothing is shared.
             */
            fun createQueue() = SnackbarMessageQueue()
        }

        /**
         * Creates a new instance
         *
         * @return The created instance
         */
        override fun invoke() = SnackbarMessageQueue()
    }
}
