/*
 * Holds a suspending function that returns its Boolean argument unchanged.
 */
package com.dortano.compose.screens.ipcameraedit

internal val invokeBoolean: suspend (Boolean) -> Boolean = { it }
