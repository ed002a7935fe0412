/*
 * An account's settings, including its owner, currency, rounding increment and LeadsOnline
 * credentials.
 */
package com.dortano.core.model

import com.dortano.core.common.value.Money
import com.dortano.core.model.weight.UnitOfMeasure
import io.fluidsonic.currency.Currency
import kotlin.time.Instant

/**
 * Profile.roleFor compares owner with a user's id to label that user Owner.
 */
data class Account(
    val id: AccountId,
    val name: String,
    val address: Address,
    val phoneNumber: String?,
    val email: String?,
    val createdAt: Instant,
    val defaultUnitOfMeasure: UnitOfMeasure,
    val owner: UserId,
    val roundingIncrement: Money?,
    val signatureMessage: String?,
    val currency: Currency,
    val leadsUsername: String?,
    val leadsPassword: String?,
    val leadsStoreId: Int?,
    val leadsAutoSubmit: Boolean,
    val cashDrawerEnabled: Boolean,
)
