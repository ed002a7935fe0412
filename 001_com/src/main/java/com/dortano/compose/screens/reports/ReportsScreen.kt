/*
 * Shows the reports tab as a top bar above a preference-style list with one entry, the daily cash
 * summary. Tapping that entry calls the navigation lambda; the rail state and suite type are only
 * passed on to the top bar.
 */
package com.dortano.compose.screens.reports

import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.WideNavigationRailState
import androidx.compose.material3.adaptive.navigationsuite.NavigationSuiteType
import androidx.compose.runtime.Composable
import com.dortano.compose.components.AppTopBar
import com.dortano.compose.components.SpacedColumn
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.daily_cash_summary
import com.dortano.compose.generated.resources.daily_cash_summary_description
import com.dortano.compose.generated.resources.report_title
import me.zhanghai.compose.preference.Preference
import me.zhanghai.compose.preference.ProvidePreferenceTheme
import org.jetbrains.compose.resources.stringResource

/** The reports tab: the reports there are, each opening its own screen. */
@Composable
fun ReportsScreen(
    navigateToDailyCashSummary: () -> Unit,
    railState: WideNavigationRailState,
    suiteType: NavigationSuiteType,
) {
    // The top bar comes first in the column, so it sits above the list.
    Column {
        AppTopBar(title = stringResource(Res.string.report_title), railState = railState, suiteType = suiteType)
        // The Preference entries sit inside ProvidePreferenceTheme, which supplies the styling the
        // preference library's items read.
        ProvidePreferenceTheme {
            SpacedColumn {
                // The whole entry is clickable and calls navigateToDailyCashSummary. The icon has
                // a null content description, which marks it as decorative.
                Preference(
                    title = { Text(stringResource(Res.string.daily_cash_summary)) },
                    icon = { Icon(Icons.Default.DateRange, contentDescription = null) },
                    summary = { Text(stringResource(Res.string.daily_cash_summary_description)) },
                    onClick = navigateToDailyCashSummary,
                )
            }
        }
    }
}
