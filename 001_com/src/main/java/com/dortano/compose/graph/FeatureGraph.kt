package com.dortano.compose.graph

import com.dortano.core.data.AccessChecker
import com.dortano.core.data.LocationRepository
import dev.zacsweers.metro.Inject

/** What the main scaffold reads about the signed-in user and the account: permissions and locations. */
@Inject
class FeatureGraph(
    val accessChecker: AccessChecker,
    val locationRepository: LocationRepository,
)
