package com.dortano.compose.screens.customersearch

import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.buyer
import com.dortano.compose.generated.resources.carrier
import com.dortano.compose.generated.resources.customer
import org.jetbrains.compose.resources.StringResource

/** The customer tab's searches, in the order of their tabs. */
enum class SearchTab(val title: StringResource) {
    CUSTOMER(Res.string.customer),
    BUYER(Res.string.buyer),
    CARRIER(Res.string.carrier),
}
