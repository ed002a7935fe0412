package com.dortano.core.data

import com.dortano.core.data.local.AccountDatabase

/** The app graph's user store: users and their roles are read and written by [AccessChecker]. */
typealias UserRepository = AccessChecker

/** The app graph's data source: the account's local database, the screens' source of truth. */
typealias DataSource = AccountDatabase
