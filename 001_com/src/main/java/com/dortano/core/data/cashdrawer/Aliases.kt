package com.dortano.core.data.cashdrawer

// The payment screen names the till (com.dortano.core.data.till.TillRepository) by these names.
typealias CashDrawerRepository = com.dortano.core.data.till.TillRepository
typealias CashDrawerService = com.dortano.core.data.till.TillRepository
typealias TicketDataSource = com.dortano.core.data.till.TillRepository
typealias PaymentRepository = com.dortano.core.data.till.TillRepository
