/*
 * Declares one shared five-second duration for the price screen code.
 */
package com.dortano.compose.screens.prices

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

val timeout: Duration = 5.seconds
