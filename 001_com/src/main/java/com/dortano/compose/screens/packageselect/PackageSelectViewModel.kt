/*
 * Backs the package selection screen by exposing the account's packages straight from the
 * repository flow and creating new packages in viewModelScope. Pending navigation is held as a
 * list in a state flow: createPackage appends an event once the repository returns the new id, and
 * the screen removes it through dismissEvent after acting on it.
 */
package com.dortano.compose.screens.packageselect

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dortano.compose.util.MessageSink
import com.dortano.compose.util.loadAccount
import com.dortano.core.data.AccountRepository
import com.dortano.core.data.PackageRepository
import com.dortano.core.model.AccountId
import com.dortano.core.model.ShipmentPackage
import com.dortano.core.model.UserId
import com.dortano.compose.app.SessionScope
import dev.zacsweers.metro.ContributesIntoMap
import dev.zacsweers.metro.Inject
import dev.zacsweers.metrox.viewmodel.ViewModelKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@Inject
@ViewModelKey(PackageSelectViewModel::class)
@ContributesIntoMap(SessionScope::class)
public class PackageSelectViewModel(
    private val packageRepository: PackageRepository,
    private val accountRepository: AccountRepository,
    private val session: MessageSink,
    accountId: AccountId,
    private val userId: UserId
) : ViewModel() {
  private val accountId = accountId
  public val packages: Flow<List<ShipmentPackage>> = packageRepository.getPackages(accountId)

  private val mutableNavigationEvents = MutableStateFlow<List<NavigateToPackageEvent>>(emptyList())
  public val navigationEvents: StateFlow<List<NavigateToPackageEvent>> =
      mutableNavigationEvents.asStateFlow()

  /**
   * Creates a new [ShipmentPackage] and emits a [NavigateToPackageEvent] with the new package's ID.
   */
  public fun createPackage() {
    // Load the account in order to load the account's default UOM
    viewModelScope.launch {
      // When loadAccount returns null, the coroutine ends without creating a package or queuing an
      // event.
      val account = loadAccount(accountRepository, accountId.value, session) ?: return@launch
      val packageId = packageRepository.createPackage(accountId, userId, null, account.defaultUnitOfMeasure)
      // update applies its change atomically, so overlapping creations each append their own
      // event, and the new list is a fresh value that collectors observe.
      mutableNavigationEvents.update { it + NavigateToPackageEvent(packageId) }
    }
  }

  public fun dismissEvent(event: NavigateToPackageEvent) {
    // Removes only the first element equal to event, and data class equality compares packageId;
    // an event not in the list leaves it unchanged.
    mutableNavigationEvents.update { it - event }
  }
}
