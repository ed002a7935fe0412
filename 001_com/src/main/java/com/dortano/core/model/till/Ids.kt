/*
 * Typed ids for till stations, sessions, device bindings, counts and movements; each wraps a Uuid,
 * and leaving out the value draws a fresh random one.
 */
package com.dortano.core.model.till

import kotlin.jvm.JvmInline
import kotlin.uuid.Uuid
import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class TillStationId(val value: Uuid = Uuid.random()) {
    /**
     * Gives the bare Uuid text, which TillStation.key and TillSession.key return through
     * id.toString().
     */
    override fun toString(): String = value.toString()
}

@Serializable
@JvmInline
value class TillSessionId(val value: Uuid = Uuid.random()) {
    override fun toString(): String = value.toString()
}

@Serializable
@JvmInline
value class DeviceStationBindingId(val value: Uuid = Uuid.random()) {
    override fun toString(): String = value.toString()
}

@Serializable
@JvmInline
value class TillCountId(val value: Uuid = Uuid.random()) {
    override fun toString(): String = value.toString()
}

@Serializable
@JvmInline
value class TillMovementId(val value: Uuid = Uuid.random()) {
    override fun toString(): String = value.toString()
}
