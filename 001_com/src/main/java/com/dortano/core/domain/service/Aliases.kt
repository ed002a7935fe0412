package com.dortano.core.domain.service

// The ticket list pages every ticket of a location through the ticket repository; the inventory
// screen creates shipments and reads stock through these.
typealias TicketPager = com.dortano.core.data.TicketRepository
typealias ShipmentService = com.dortano.core.data.ShipmentRepository
typealias PackageService = com.dortano.core.data.InventoryRepository
