package com.dortano.core.data.source

// The signature screen names the till (com.dortano.core.data.till.TillRepository) by this name.
typealias TicketDataSource = com.dortano.core.data.till.TillRepository
