package com.dortano.compose.screens.itemeditor

import com.dortano.core.model.Permission
import com.dortano.core.model.Profile
import kotlinx.coroutines.flow.FlowCollector

/**
 * FlowCollector that maps each collected profile to whether it holds
 * [Permission.SET_PRICE].
 *
 * - A profile with SET_PRICE emits true
 * - A profile without it, or a null profile, emits false
 *
 * @param downstream The downstream FlowCollector that receives the permission flag
 */
class PermissionGatedCollector<T>(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<T> {
    /**
     * Values must be Profile or null; any other non-null T fails the cast with a
     * ClassCastException.
     */
    override suspend fun emit(value: T) {
        // A null value (no profile) counts as not having the permission
        val profile = value as Profile?
        val hasSetPricePermission = profile?.hasPermission(Permission.SET_PRICE) ?: false
        // Emits once per collected value, so the same profile collected twice emits the flag
        // twice.
        downstream.emit(hasSetPricePermission)
    }
}
