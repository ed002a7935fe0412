/*
 * Supplies the current Account to composables; reading it without a provider throws at runtime.
 */
package com.dortano.compose.util

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import com.dortano.core.model.Account

public val LocalAccount: ProvidableCompositionLocal<Account> = compositionLocalOf {
    error("Account not set")
}
