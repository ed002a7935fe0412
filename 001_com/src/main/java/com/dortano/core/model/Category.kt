/*
 * A grouping that commodities belong to through categoryId, with optional text and background
 * colours.
 */
package com.dortano.core.model

import kotlin.time.Instant

data class Category(
    val id: CategoryId,
    val accountId: AccountId,
    val name: String,
    val textColor: String?,
    val backgroundColor: String?,
    val modifiedAt: Instant,
    val deletedAt: Instant?,
)
