package com.dortano.compose.session

import co.touchlab.kermit.Logger
import dev.zacsweers.metro.Assisted
import dev.zacsweers.metro.AssistedFactory
import dev.zacsweers.metro.AssistedInject
import dev.zacsweers.metro.Provider
import dev.zacsweers.metro.internal.InstanceFactory

class PinLengthController @AssistedInject constructor(
    private val userStore: EnrolledUserStore,
    private val pinStore: SessionManager,
    private val pinPolicy: SessionManager2,
    @Assisted private val sessionState: SessionViewModel,
) {

    private val logger = Logger.withTag("PinChangeLengthService")

    /**
     * Counts how many users will be affected by a PIN length change.
     * @return Pair of (usersRemoved, usersNeedingNewPin)
     */
    public fun countUsersByCredential(): Pair<Int, Int> {
        // Users with an NFC card but no PIN fall into neither count and are left untouched.
        val allUsers = userStore.all

        val usersRemoved = allUsers.count { it.nfcCardUid == null }

        val usersWithNewPin = allUsers.count {
            it.nfcCardUid != null && it.hasPin
        }

        return Pair(usersRemoved, usersWithNewPin)
    }

    /**
     * Called when the system-wide PIN length setting changes.
     *
     * WHAT HAPPENS:
     *
     * 1. PIN-ONLY USERS (no NFC card): REMOVED
     *    - The user is removed and their session is evicted
     *
     * 2. NFC+PIN USERS: PIN CLEARED, RESET REQUIRED
     *    - We clear the stored PIN data but keep the NFC card
     *    - The user is flagged to set a new PIN
     *
     * 3. The new length is applied to the PIN policy
     *
     * 4. LOCK CURRENT SESSION if the logged-in user was removed
     */
    suspend fun onPinLengthChanged(newLength: Int) {
        // Both lists come from this single snapshot, so they stay usable after the removals below.
        val profiles = userStore.all

        val pinOnlyUsers = profiles.filter { it.nfcCardUid == null }

        val pinPlusNfcUsers = profiles.filter {
            it.nfcCardUid != null && it.hasPin
        }

        // Remove users with no NFC card
        pinOnlyUsers.forEach { user ->
            val id = user.supabaseUserId.toString()
            logger.i { "Removing PIN-only user $id due to PIN length change" }
            userStore.removeBySupabaseUserId(id)
            pinStore.evictSession(id)
        }

        // Reset pins for users with NFC card
        pinPlusNfcUsers.forEach { user ->
            logger.i { "Clearing PIN for NFC user ${user.supabaseUserId} and requiring reset" }
            // Only the PIN, its hash and the reset flag change; the NFC card and all other fields
            // carry over through copy.
            userStore.upsert(
                user.copy(
                    pin = null,
                    pinHash = null,
                    pinResetRequired = true
                )
            )
        }

        // Apply new policy
        pinPolicy.enforce(newLength)

        // Lock active session if needed
        val active = sessionState.state.value as? SessionState.Active
        // Checked against the list taken before removal, because the store no longer holds these
        // users. Only a removed active user causes a lock; NFC users whose PIN was cleared keep
        // their session.
        if (active?.user != null && pinOnlyUsers.any { it.supabaseUserId == active.user.supabaseUserId }) {
            sessionState.lockMultiUser()
        }
    }

    //region Factory, Builder, Provider, Dependency Injection
    class Builder private constructor (
        private val userStoreProvider: Provider<EnrolledUserStore>,
        private val pinStoreProvider: Provider<SessionManager>,
        private val pinPolicyProvider: Provider<SessionManager2>
    ) {
        /**
         * Builds a new controller on every call. The view model is supplied per call, while the
         * other three dependencies come from the builder's providers.
         */
        fun create(sessionViewModel: SessionViewModel): PinLengthController {
            return newInstance(
                userStoreProvider(),
                pinStoreProvider(),
                pinPolicyProvider(),
                sessionViewModel
            )
        }

        companion object {
            @JvmStatic
            fun of(
                userStoreProvider: Provider<EnrolledUserStore>,
                pinStoreProvider: Provider<SessionManager>,
                pinPolicyProvider: Provider<SessionManager2>
            ): Builder {
                return Builder(userStoreProvider, pinStoreProvider, pinPolicyProvider)
            }

            @JvmStatic
            fun newInstance(
                userStore: EnrolledUserStore,
                pinStore: SessionManager,
                pinPolicy: SessionManager2,
                sessionViewModel: SessionViewModel,
            ) : PinLengthController {
                return PinLengthController(
                    userStore,
                    pinStore,
                    pinPolicy,
                    sessionViewModel
                )
            }
        }
    }

    /**
     * Lets callers pass the session view model at creation time, since the providers do not supply
     * it.
     */
    @AssistedFactory
    interface Factory {
        fun create(sessionState: SessionViewModel): PinLengthController

        class FactoryImpl private constructor(private val builder: Builder) : Factory {
            override fun create(sessionViewModel: SessionViewModel): PinLengthController {
                return builder.create(sessionViewModel)
            }

            companion object {
                @JvmStatic
                fun provider(builder: Builder): Provider<Factory> {
                    return InstanceFactory(FactoryImpl(builder))
                }
            }
        }
    }
    //endregion
}
