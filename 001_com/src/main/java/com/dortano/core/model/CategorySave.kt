/*
 * A category's editable fields, without the timestamps a Category carries.
 */
package com.dortano.core.model

data class CategorySave(
    val id: CategoryId,
    val accountId: AccountId,
    val name: String,
    val textColor: String?,
    val backgroundColor: String?,
)
