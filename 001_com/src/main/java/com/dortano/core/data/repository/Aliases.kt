package com.dortano.core.data.repository

// The till screens name the till (com.dortano.core.data.till.TillRepository) by these names.
typealias CashDrawerRepository = com.dortano.core.data.till.TillRepository
typealias TicketDataSource = com.dortano.core.data.till.TillRepository
typealias PaymentRepository = com.dortano.core.data.till.TillRepository
