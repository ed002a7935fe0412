/*
 * Adds the user settings view model to the session graph's view model map.
 */
package com.dortano.compose.app

import androidx.lifecycle.ViewModel
import com.dortano.compose.screens.users.UserSettingsViewModel
import com.dortano.core.data.AccessChecker
import com.dortano.core.model.UserId
import dev.zacsweers.metro.BindingContainer
import dev.zacsweers.metro.ContributesTo
import dev.zacsweers.metro.IntoMap
import dev.zacsweers.metro.Provides
import dev.zacsweers.metrox.viewmodel.ViewModelKey

/** The user list's view model, made by its file's factory for the signed-in user's colleagues. */
@BindingContainer
@ContributesTo(SessionScope::class)
object SettingsViewModels {
    /**
     * The factory takes the raw value inside UserId, not the wrapper, alongside the access
     * checker. Both are plain values, resolved when the entry runs.
     */
    @Provides
    @IntoMap
    @ViewModelKey(UserSettingsViewModel::class)
    fun userListViewModel(accessChecker: AccessChecker, userId: UserId): ViewModel =
        UserSettingsViewModel.Factory.create(accessChecker, userId.value)
}
