/*
 * Holds one package query's filters: a set of statuses plus an optional category and commodity.
 */
package com.dortano.compose.screens.inventory

import com.dortano.core.model.CategoryId
import com.dortano.core.model.CommodityId
import com.dortano.core.model.PackageStatus

data class PackageFilters(
    val status: Set<PackageStatus>,
    val categoryId: CategoryId?,
    val commodityId: CommodityId?,
)
