package com.dortano.compose.graph

import dev.zacsweers.metro.AppScope
import dev.zacsweers.metro.Inject
import dev.zacsweers.metro.SingleIn

/** The app's feature services; the screens get theirs from the session graph. */
@Inject
@SingleIn(AppScope::class)
class FeatureGraph
