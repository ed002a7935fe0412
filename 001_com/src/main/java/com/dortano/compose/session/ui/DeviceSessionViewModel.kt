/*
 * Bridges SessionManager2 to the UI. Three flows read device mode, pinLength() and user count, and
 * two methods write mode and pending count back in viewModelScope coroutines. checkModeSwitch is a
 * synchronous guard for the caller to run before switchDeviceMode, which does no check of its own.
 * The nested factory builds instances from providers.
 */
package com.dortano.compose.session.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dortano.compose.session.DeviceMode
import com.dortano.compose.session.EnrolledUserStore
import com.dortano.compose.session.SessionManager2
import com.dortano.compose.session.SessionStore
import dev.zacsweers.metro.Inject
import dev.zacsweers.metro.Provider
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

class DeviceSessionViewModel @Inject constructor(
    private val sessionRepository: SessionManager2,
    private val enrolledUsers: EnrolledUserStore,
    val settings: SessionStore,
) : ViewModel() {

    val deviceMode: Flow<DeviceMode> = sessionRepository.observeDeviceMode()

    val pendingCount: Flow<Int> = sessionRepository.pinLength()

    val userCount: Flow<Int?> = sessionRepository.observeUserCount()

    fun checkModeSwitch(mode: DeviceMode): String? {
        // Only SINGLE_USER is refused, and only when two or more users are enrolled. SINGLE_USER
        // with 2 users returns the message, and with 1 user returns null. Any other mode returns
        // null whatever the count.
        return if (mode == DeviceMode.SINGLE_USER && enrolledUsers.all.size > 1) {
            "Cannot switch to single user mode: more than one user is enrolled on this device."
        } else {
            null
        }
    }

    fun switchDeviceMode(mode: DeviceMode) {
        // Returns before the write finishes, and the coroutine is cancelled if the view model is
        // cleared first.
        viewModelScope.launch {
            sessionRepository.setDeviceMode(mode)
        }
    }

    fun updatePendingCount(count: Int?) {
        viewModelScope.launch {
            // A null count is passed through unchanged to setPendingCount.
            sessionRepository.setPendingCount(count)
        }
    }

    class ViewModelFactory private constructor(
        private val sessionRepositoryProvider: Provider<SessionManager2>,
        private val enrolledUsersProvider: Provider<EnrolledUserStore>,
        private val settingsProvider: Provider<SessionStore>,
    ) : dev.zacsweers.metro.internal.Factory<DeviceSessionViewModel> {

        /**
         * Resolves all three providers on every call, so each invoke yields a new view model.
         */
        override fun invoke(): DeviceSessionViewModel {
            return newViewModel(
                sessionRepositoryProvider(),
                enrolledUsersProvider(),
                settingsProvider(),
            )
        }

        companion object {
            @JvmStatic
            fun newFactory(
                sessionRepositoryProvider: Provider<SessionManager2>,
                enrolledUsersProvider: Provider<EnrolledUserStore>,
                settingsProvider: Provider<SessionStore>,
            ): ViewModelFactory = ViewModelFactory(
                sessionRepositoryProvider,
                enrolledUsersProvider,
                settingsProvider,
            )

            @JvmStatic
            fun newViewModel(
                sessionRepository: SessionManager2,
                enrolledUsers: EnrolledUserStore,
                settings: SessionStore,
            ): DeviceSessionViewModel = DeviceSessionViewModel(sessionRepository, enrolledUsers, settings)
        }
    }
}
