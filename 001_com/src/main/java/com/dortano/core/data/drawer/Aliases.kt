package com.dortano.core.data.drawer

// The payment screen's till flows name the till (com.dortano.core.data.till.TillRepository) by these names.
typealias CashDrawerRepository = com.dortano.core.data.till.TillRepository
typealias CashDrawerService = com.dortano.core.data.till.TillRepository
