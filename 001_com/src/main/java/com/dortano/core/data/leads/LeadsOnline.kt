package com.dortano.core.data.leads

import com.dortano.core.model.Account

/** Whether the account reports its tickets to LeadsOnline: it has the service's credentials. */
fun Account.usesLeadsOnline(): Boolean =
    !leadsUsername.isNullOrBlank() && !leadsPassword.isNullOrBlank() && leadsStoreId != null
