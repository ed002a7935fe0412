/*
 * Backs an account settings form. On creation it loads one account and copies its fields into a
 * form state, turning nulls into empty strings and the rounding increment into text. `save` turns
 * the edited strings back into typed values, with blank credentials becoming null, and hands them
 * to the repository. It then reports the outcome through the message sink. The form state stays
 * null until loading finishes, and `canEdit` starts false until the permission check emits, so
 * `save` does nothing before then.
 */
package com.dortano.compose.screens.accountsettings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.account_saved
import com.dortano.compose.generated.resources.network_error
import com.dortano.compose.util.MessageSink
import com.dortano.compose.util.SnackbarMessage
import com.dortano.compose.util.loadAccount
import com.dortano.compose.util.resourceMessage
import com.dortano.compose.util.textMessage
import com.dortano.core.common.value.formatMoneyInput as formatMoney
import com.dortano.core.common.value.MoneyFormatter.parseOrNull as parseMoney
import com.dortano.core.data.AccessChecker
import com.dortano.core.data.AccountRepository
import com.dortano.core.data.check
import com.dortano.core.model.Account
import com.dortano.core.model.AccountId
import com.dortano.core.model.Address
import com.dortano.core.model.Permission
import com.dortano.core.model.SaveResult
import com.dortano.core.model.UserId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import com.dortano.compose.app.SessionScope
import dev.zacsweers.metro.ContributesIntoMap
import dev.zacsweers.metro.Inject
import dev.zacsweers.metrox.viewmodel.ViewModelKey

@Inject
@ViewModelKey(AccountEditViewModel::class)
@ContributesIntoMap(SessionScope::class)
class AccountEditViewModel(
    private val accountRepository: AccountRepository,
    dataSource: AccessChecker,
    private val messages: MessageSink,
    private val accountId: AccountId,
    private val userId: UserId
) : ViewModel() {
    /**
     * Null means the account is not loaded yet or never loaded, so the form has no values to show.
     */
    private val mutableState = MutableStateFlow<AccountState?>(null)
    val state = mutableState.asStateFlow()

    /**
     * Started eagerly so that `save` can read the current value synchronously. The initial false
     * means edits are refused until the check reports otherwise.
     */
    val canEdit = dataSource.check(
        userId,
        Permission.EDIT_ACCOUNT
    )
        .stateIn(viewModelScope, SharingStarted.Companion.Eagerly, false)

    init {
        viewModelScope.launch {

            // Load the account and pre-populate the form; nothing to show if it could not be loaded.
            val account: Account = loadAccount(accountRepository, accountId.value, messages) ?: return@launch
            // The lambda ignores the previous value, so this always replaces the whole state with
            // the freshly loaded account.
            mutableState.update {
                AccountState(
                    name = account.name,
                    address1 = account.address.address1 ?: "",
                    address2 = account.address.address2 ?: "",
                    town = account.address.town ?: "",
                    region = account.address.region ?: "",
                    postcode = account.address.postcode ?: "",
                    country = account.address.country ?: "",
                    phoneNumber = account.phoneNumber ?: "",
                    email = account.email ?: "",
                    roundingIncrement = formatMoney(account.roundingIncrement),
                    signatureMessage = account.signatureMessage ?: "",
                    leadsUsername = account.leadsUsername ?: "",
                    leadsPassword = account.leadsPassword ?: "",
                    leadsStoreId = account.leadsStoreId?.toString() ?: "",
                    leadsAutoSubmit = account.leadsAutoSubmit,
                    cashDrawerEnabled = account.cashDrawerEnabled
                )
            }
        }
    }

    fun save(value: AccountState) {
        // This is checked before launching. A user without EDIT_ACCOUNT, or a save before the
        // permission flow has emitted, returns silently with no message.
        if (!canEdit.value) {
            return
        }
        viewModelScope.launch {
            val address =
                Address(
                    address1 = value.address1,
                    address2 = value.address2,
                    town = value.town,
                    region = value.region,
                    postcode = value.postcode,
                    country = value.country
                )
            // The parsed result goes straight to the repository, and no message is shown here if
            // the text cannot be parsed.
            val roundingIncrement = parseMoney(value.roundingIncrement)
            // Blank credentials become null, so "  " is saved as null, whereas the address, name,
            // phone and email fields are sent exactly as typed.
            val leadsUsername = value.leadsUsername.takeIf { it.isNotBlank() }
            val leadsPassword = value.leadsPassword.takeIf { it.isNotBlank() }
            // "" gives null, "42" gives 42, and "4x" also gives null through `toIntOrNull`, so a
            // mistyped store id is saved as empty without warning.
            val leadsStoreId = value.leadsStoreId.takeIf { it.isNotBlank() }?.toIntOrNull()
            val result = accountRepository.save(
                userId,
                accountId,
                name = value.name,
                phone = value.phoneNumber,
                email = value.email,
                address = address,
                roundingIncrement = roundingIncrement,
                signatureMessage = value.signatureMessage,
                leadsUsername = leadsUsername,
                leadsPassword = leadsPassword,
                leadsStoreId = leadsStoreId,
                leadsAutoSubmit = value.leadsAutoSubmit,
                cashDrawerEnabled = value.cashDrawerEnabled
            )
            // This covers the three `SaveResult` cases. Only a server error shows text taken from
            // the result itself; the other two use fixed resources.
            val message: SnackbarMessage = when (result) {
                is SaveResult.Success -> resourceMessage(Res.string.account_saved)
                is SaveResult.NetworkError -> resourceMessage(Res.string.network_error)
                is SaveResult.ServerError -> textMessage(result.message)
            }
            // A message is shown for every outcome, including success. The form state is not
            // reloaded afterwards, so it keeps the values the user submitted.
            messages.show(message)
        }
    }
}
