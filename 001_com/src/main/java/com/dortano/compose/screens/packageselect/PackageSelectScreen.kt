/*
 * Shows the account's packages under a titled scaffold with a back action, passes a tapped
 * package's id to onPackageClick, and asks the view model to create a package when the add button
 * is pressed. Creation finishes asynchronously and queues a navigation event. The screen handles
 * the first queued event by calling editPackage and then dismissing it, so each event drives
 * navigation once.
 */
package com.dortano.compose.screens.packageselect

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import com.dortano.compose.components.ActionButton
import com.dortano.compose.components.PackageList
import com.dortano.compose.components.ScreenScaffold
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.select_package
import com.dortano.core.model.PackageId
import org.jetbrains.compose.resources.stringResource

@Composable
public fun PackageSelectScreen(
    viewModel: PackageSelectViewModel,
    onPackageClick: (PackageId) -> Unit,
    editPackage: (PackageId) -> Unit,
    navigateBack: () -> Unit
) {
  ScreenScaffold(
      title = stringResource(Res.string.select_package),
      navigateBack = navigateBack) {
        // Starts as an empty list, so the list renders empty until the repository flow first
        // emits.
        val packageList by viewModel.packages.collectAsState(emptyList())
        PackageList(packageList, { onPackageClick(it.id) }, Modifier.weight(1f))
        ActionButton({ Icon(Icons.Default.Add, contentDescription = null) }, {
          viewModel.createPackage()
        })
      }

  // Navigate to new package edit screen if user clicked create
  val firstEventId = viewModel.navigationEvents.collectAsState().value.firstOrNull()
  // Keyed on the head of the queue: dismissing the event changes the key, which restarts the
  // effect for the next queued event, or for null once the queue is empty.
  LaunchedEffect(firstEventId) {
    firstEventId?.let {
      editPackage(firstEventId.packageId)
      viewModel.dismissEvent(firstEventId)
    }
  }
}
