/*
 * Exposes one top-level public Boolean, isEnabled, always set to true.
 */
package com.dortano.compose.util

public val isEnabled: Boolean = true
