package com.dortano.compose.screens.customeredit

import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.MutableState
import com.dortano.core.model.price.PriceListId
import kotlinx.datetime.LocalDate

/** The customer form's values: loaded from a customer or a license, and given back to be saved. */
data class LoadCustomerState(
    val familyName: String?,
    val givenNames: String?,
    val licenseNumber: String?,
    val companyName: String?,
    val accountNumber: String?,
    val taxId: String?,
    val addressStreet1: String?,
    val addressStreet2: String?,
    val addressCity: String?,
    val regionState: String?,
    val postcode: String?,
    val addressCountry: String?,
    val phoneNumber: String?,
    val email: String?,
    val dateOfBirth: LocalDate?,
    val expiryDate: LocalDate?,
    val priceListId: PriceListId?,
)

/** The form's values from its fields, given in [LoadCustomerState]'s order. */
internal fun buildCustomerForm(
    familyName: TextFieldState,
    givenNames: TextFieldState,
    licenseNumber: TextFieldState,
    companyName: TextFieldState,
    accountNumber: TextFieldState,
    taxId: TextFieldState,
    addressStreet1: TextFieldState,
    addressStreet2: TextFieldState,
    addressCity: TextFieldState,
    regionState: TextFieldState,
    postcode: TextFieldState,
    addressCountry: TextFieldState,
    phoneNumber: TextFieldState,
    email: TextFieldState,
    dateOfBirth: MutableState<LocalDate>,
    expiryDate: MutableState<LocalDate>,
    priceListId: MutableState<PriceListId?>,
) = LoadCustomerState(
    familyName.text.toString(), givenNames.text.toString(), licenseNumber.text.toString(), companyName.text.toString(),
    accountNumber.text.toString(), taxId.text.toString(), addressStreet1.text.toString(), addressStreet2.text.toString(),
    addressCity.text.toString(), regionState.text.toString(), postcode.text.toString(), addressCountry.text.toString(),
    phoneNumber.text.toString(), email.text.toString(), dateOfBirth.value, expiryDate.value, priceListId.value,
)
