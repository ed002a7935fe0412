package com.dortano.compose.util

/**
 * Overrides Throwable's nullable cause with a non-null one.
 */
internal class WrappedException(override val cause: Throwable) : Exception(cause)
