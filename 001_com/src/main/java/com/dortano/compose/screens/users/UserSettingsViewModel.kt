/*
 * View model exposing the profiles that an access checker returns for one user id. Its factory
 * builds it from injected providers, resolving both providers each time it creates a view model.
 * It also unwraps the account id to its raw value before construction.
 */
package com.dortano.compose.screens.users

import androidx.lifecycle.ViewModel
import com.dortano.core.data.AccessChecker
import com.dortano.core.model.AccountId
import com.dortano.core.model.Profile
import dev.zacsweers.metro.Provider
import kotlinx.coroutines.flow.Flow
import kotlin.uuid.Uuid

class UserSettingsViewModel(
    accessChecker: AccessChecker,
    private val userId: Uuid
) : ViewModel() {
    /**
     * The flow is requested once at construction, and every read of users returns this same flow.
     */
    private val usersFlow = accessChecker.usersFor(userId)

    val users: Flow<List<Profile>> get() = usersFlow

    // Builds view models from the injected providers
    class Factory private constructor(
        private val userRepoProvider: Provider<AccessChecker>,
        private val userIdProvider: Provider<AccountId>
    ) : dev.zacsweers.metro.internal.Factory<UserSettingsViewModel> {
        /**
         * Delegates to the static create, so both construction paths share one constructor call.
         */
        fun create(): UserSettingsViewModel = create(userRepoProvider.invoke(), userIdProvider.invoke().value)

        override fun invoke(): UserSettingsViewModel = create()

        companion object {
            @JvmStatic
            fun createFactory(
                userRepoProvider: Provider<AccessChecker>,
                userIdProvider: Provider<AccountId>
            ): Factory {
                return Factory(userRepoProvider, userIdProvider)
            }

            @JvmStatic
            fun create(accessChecker: AccessChecker, userId: Uuid): UserSettingsViewModel {
                return UserSettingsViewModel(accessChecker, userId)
            }
        }
    }
}
