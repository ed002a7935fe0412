package com.dortano.core.model

import kotlin.jvm.JvmInline
import kotlin.uuid.Uuid
import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class AccountId(val value: Uuid = Uuid.random()) {
    override fun toString(): String = value.toString()
}

@Serializable
@JvmInline
value class UserId(val value: Uuid = Uuid.random()) {
    override fun toString(): String = value.toString()
}

@Serializable
@JvmInline
value class LocationId(val value: Uuid = Uuid.random()) {
    override fun toString(): String = value.toString()
}

@Serializable
@JvmInline
value class TicketId(val value: Uuid = Uuid.random()) {
    override fun toString(): String = value.toString()
}

@Serializable
@JvmInline
value class CustomerId(val value: Uuid = Uuid.random()) {
    override fun toString(): String = value.toString()
}

@Serializable
@JvmInline
value class CommodityId(val value: Uuid = Uuid.random()) {
    override fun toString(): String = value.toString()
}

@Serializable
@JvmInline
value class PackageId(val value: Uuid = Uuid.random()) {
    override fun toString(): String = value.toString()
}

@Serializable
@JvmInline
value class ShipmentId(val value: Uuid = Uuid.random()) {
    override fun toString(): String = value.toString()
}

@Serializable
@JvmInline
value class BuyerId(val value: Uuid = Uuid.random()) {
    override fun toString(): String = value.toString()
}

@Serializable
@JvmInline
value class DeviceId(val value: Uuid = Uuid.random()) {
    override fun toString(): String = value.toString()
}

@Serializable
@JvmInline
value class CarrierId(val value: Uuid = Uuid.random()) {
    override fun toString(): String = value.toString()
}

@Serializable
@JvmInline
value class ItemId(val value: Uuid = Uuid.random()) {
    override fun toString(): String = value.toString()
}

@Serializable
@JvmInline
value class VehicleId(val value: Uuid = Uuid.random()) {
    override fun toString(): String = value.toString()
}

@Serializable
@JvmInline
value class CategoryId(val value: Uuid = Uuid.random()) {
    override fun toString(): String = value.toString()
}

@Serializable
@JvmInline
value class ReconciliationId(val value: Uuid = Uuid.random()) {
    override fun toString(): String = value.toString()
}

@Serializable
@JvmInline
value class PaymentId(val value: Uuid = Uuid.random()) {
    override fun toString(): String = value.toString()
}

@Serializable
@JvmInline
value class QuickWordId(val value: Uuid = Uuid.random()) {
    override fun toString(): String = value.toString()
}

@Serializable
@JvmInline
value class TicketAuditId(val value: Uuid = Uuid.random()) {
    override fun toString(): String = value.toString()
}

@Serializable
@JvmInline
value class BusinessClientId(val value: Uuid = Uuid.random()) {
    override fun toString(): String = value.toString()
}
