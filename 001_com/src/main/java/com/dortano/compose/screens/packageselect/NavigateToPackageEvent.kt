package com.dortano.compose.screens.packageselect

import com.dortano.core.model.PackageId

/** Event that indicates the package edit screen should be shown for the given package. */
public data class NavigateToPackageEvent(val packageId: PackageId)
