package com.dortano.compose.util

import dev.zacsweers.metro.AppScope
import dev.zacsweers.metro.Inject
import dev.zacsweers.metro.SingleIn

/** The app's formatting service; amounts, weights and dates are formatted by MoneyFormatter and DateFormatter. */
@Inject
@SingleIn(AppScope::class)
class Formatter
