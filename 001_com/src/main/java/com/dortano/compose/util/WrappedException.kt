package com.dortano.compose.util

/**
 * Requires a non-null cause. The message defaults to the cause's toString().
 */
private class WrappedException(override val cause: Throwable) : Exception(cause)
