/*
 * Shows the screen for an inactive account: a top bar with a log-out action, and a centred column
 * with a title, a message, refresh progress, the last refresh outcome, a refresh button and a
 * button that opens the account web page. AccountInactiveScreen reads the URI handler and app
 * config from composition locals and builds the account URL. It then passes them down through
 * ScreenContent into AccountInactiveContent as plain parameters. What the column shows depends
 * only on the AccountStatusRefresh value; button presses go back to the caller through onRefresh,
 * onLogout and the URI handler.
 */
package com.dortano.compose.session.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.unit.dp
import com.dortano.compose.components.SpacedColumn
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.account_inactive_app_bar_title
import com.dortano.compose.generated.resources.account_inactive_message
import com.dortano.compose.generated.resources.account_inactive_title
import com.dortano.compose.generated.resources.account_status_refresh_failed
import com.dortano.compose.generated.resources.account_status_refreshing
import com.dortano.compose.generated.resources.account_still_inactive
import com.dortano.compose.generated.resources.log_out
import com.dortano.compose.generated.resources.open_account_page
import com.dortano.compose.generated.resources.refresh_account_status
import com.dortano.compose.session.AccountStatusRefresh
import com.dortano.compose.util.LocalAppConfig
import org.jetbrains.compose.resources.stringResource

@Composable
fun AccountInactiveScreen(
    refresh: AccountStatusRefresh,
    onRefresh: () -> Unit,
    onLogout: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Read once here so the nested private composables take the handler as a parameter instead of
    // reading locals themselves.
    val handler = LocalUriHandler.current
    val appConfig = LocalAppConfig.current
    // Joined with no separator check, so webBaseUrl is expected without a trailing slash, or the link
    // gets a double slash.
    val accountUrl = appConfig.webBaseUrl + "/account"
    // With safeDrawing as the content insets, the paddingValues handed to content cover the top
    // bar and the safe-drawing insets, so ScreenContent has to apply them.
    Scaffold(
        modifier = modifier,
        topBar = { AccountTopBar(onLogout = onLogout) },
        contentWindowInsets = WindowInsets.safeDrawing,
        content = { paddingValues ->
            ScreenContent(
                modifier = Modifier.widthIn(max = 560.dp),
                refresh = refresh,
                onRefresh = onRefresh,
                handler = handler,
                url = accountUrl,
                padding = paddingValues
            )
        }
    )
}

// region Private Composables

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AccountTopBar(onLogout: () -> Unit) {
    TopAppBar(
        title = { Text(stringResource(resource = Res.string.account_inactive_app_bar_title)) },
        actions = { LogoutAction(onLogout = onLogout) }
    )
}

@Composable
private fun RowScope.LogoutAction(onLogout: () -> Unit) {
    TextButton(onClick = onLogout) {
        Text(stringResource(resource = Res.string.log_out))
    }
}

@Composable
private fun ScreenContent(
    modifier: Modifier,
    refresh: AccountStatusRefresh,
    onRefresh: () -> Unit,
    handler: UriHandler,
    url: String,
    padding: PaddingValues
) {
    // Order matters: the scaffold padding comes first, and consumeWindowInsets marks those insets
    // as handled so inset-aware children do not add them again. The extra 24.dp then goes inside
    // that area.
    val result = Modifier
        .fillMaxSize()
        .padding(padding)
        .consumeWindowInsets(padding)
        .padding(24.dp)

    SpacedColumn(
        modifier = result,
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        contentPadding = PaddingValues(24.dp)
    ) {
        AccountInactiveContent(
            modifier = modifier,
            refresh = refresh,
            onRefresh = onRefresh,
            handler = handler,
            url = url
        )
    }
}

@Composable
private fun ColumnScope.AccountInactiveContent(
    modifier: Modifier,
    refresh: AccountStatusRefresh,
    onRefresh: () -> Unit,
    handler: UriHandler,
    url: String
) {
    Text(
        text = stringResource(resource = Res.string.account_inactive_title),
        modifier = modifier,
        style = MaterialTheme.typography.titleMedium
    )
    Text(
        text = stringResource(resource = Res.string.account_inactive_message),
        modifier = modifier
    )
    // The progress bar and its text show only while a refresh runs. The outcome below is checked
    // separately, so an outcome held in the state shows alongside them.
    if (refresh.isRefreshing) {
        LinearProgressIndicator(modifier = modifier.fillMaxWidth())
        Text(
            text = stringResource(resource = Res.string.account_status_refreshing),
            modifier = modifier
        )
    }
    // A null outcome renders nothing, so the outcome text appears only once the state carries a
    // result.
    when (refresh.outcome) {
        null -> Unit
        AccountStatusRefresh.Outcome.STILL_INACTIVE -> Text(
            text = stringResource(resource = Res.string.account_still_inactive),
            modifier = modifier
        )

        // Unlike the still-inactive text, the failure text uses the theme's error colour.
        AccountStatusRefresh.Outcome.FAILED -> Text(
            text = stringResource(resource = Res.string.account_status_refresh_failed),
            modifier = modifier,
            color = MaterialTheme.colorScheme.error
        )
    }
    // Disabled while isRefreshing is true, so onRefresh cannot be triggered again until the
    // running refresh ends.
    Button(onClick = onRefresh, enabled = !refresh.isRefreshing) {
        Text(stringResource(resource = Res.string.refresh_account_status))
    }
    // Opens the accountUrl built in AccountInactiveScreen through the UriHandler taken from
    // LocalUriHandler.
    OutlinedButton(onClick = { handler.openUri(url) }) {
        Text(stringResource(resource = Res.string.open_account_page))
    }
}

// endregion Private Composables
