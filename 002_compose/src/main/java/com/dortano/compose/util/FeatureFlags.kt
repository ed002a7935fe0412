/*
 * Declares one top-level Boolean, isEnabled, which is fixed at true.
 */
package com.dortano.compose.util

val isEnabled = true
