/*
 * Flat snapshot of account settings: contact and address strings, rounding increment, signature
 * message, leads login and store id, and two on/off flags.
 */
package com.dortano.compose.screens.accountsettings

data class AccountState(
    val name: String, val address1: String, val address2: String, val town: String,
    val region: String, val postcode: String, val country: String, val phoneNumber: String,
    val email: String, val roundingIncrement: String, val signatureMessage: String,
    val leadsUsername: String, val leadsPassword: String, val leadsStoreId: String,
    val leadsAutoSubmit: Boolean, val cashDrawerEnabled: Boolean,
)
