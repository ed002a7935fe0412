/*
 * Holds the composable lambdas that the customer search bar uses for its placeholder, leading icon
 * and clear-button icon as single shared instances, so each recomposition passes the same lambda
 * objects instead of allocating new ones.
 */
package com.dortano.compose.screens.customersearch

import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.clearIcon
import com.dortano.compose.generated.resources.clearSearchDescription
import com.dortano.compose.generated.resources.customerSearchPlaceholder
import com.dortano.compose.generated.resources.searchIcon
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/**
 * Resources are resolved inside each lambda at composition time, so the text and icons follow the
 * current locale and resource configuration.
 */
internal object CustomerSearchBarSingletons {
    // Placeholder text of the search bar
    val placeholderText: @Composable () -> Unit = {
        Text(stringResource(Res.string.customerSearchPlaceholder))
    }

    // Leading search icon
    val leadingIconLambda: @Composable () -> Unit = {
        Icon(painterResource(Res.drawable.searchIcon), contentDescription = null)
    }

    // Icon of the clear button
    val trailingIconLambda: @Composable () -> Unit = {
        Icon(
            painterResource(Res.drawable.clearIcon),
            contentDescription = stringResource(Res.string.clearSearchDescription),
        )
    }
}
