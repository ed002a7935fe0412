/*
 * Typed ids for price lists, their items and price variables; each wraps a Uuid, and leaving out
 * the value draws a fresh random one.
 */
package com.dortano.core.model.price

import kotlin.jvm.JvmInline
import kotlin.uuid.Uuid
import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class PriceListId(val value: Uuid = Uuid.random()) {
    /**
     * Gives the bare Uuid text rather than the value class's default wrapped form.
     */
    override fun toString(): String = value.toString()
}

@Serializable
@JvmInline
value class PriceListItemId(val value: Uuid = Uuid.random()) {
    override fun toString(): String = value.toString()
}

@Serializable
@JvmInline
value class PriceVariableId(val value: Uuid = Uuid.random()) {
    override fun toString(): String = value.toString()
}
