package com.dortano.compose.screens.shipment

import com.dortano.core.model.ShipmentPackage

/** Orders a shipment's packages by when they were made, oldest first; ties by id. */
class PackageSortComparator : Comparator<ShipmentPackage> by compareBy<ShipmentPackage>({ it.createdAt }, { it.id.toString() })
