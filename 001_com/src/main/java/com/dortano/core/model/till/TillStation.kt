package com.dortano.core.model.till

import com.dortano.core.common.value.Money
import com.dortano.core.model.AccountId
import com.dortano.core.model.LocationId
import kotlin.time.Instant

/** A till (cash drawer) at a location; a single-user till belongs to whoever opens it. */
data class TillStation(
    val id: TillStationId,
    val accountId: AccountId,
    val locationId: LocationId,
    val name: String,
    val ownershipMode: OwnershipMode,
    val opensDrawer: Boolean,
    val lowBalanceThreshold: Money,
    val isActive: Boolean,
    val createdAt: Instant,
    val modifiedAt: Instant,
) {
    val key: String get() = id.toString()
}
