/*
 * Checks the JSON that kotlinx.serialization gives the model's ids and enums: ids as the bare UUID
 * string, enums by lower snake-case names, and CameraId values keeping their subtype through a
 * round trip.
 */
package com.dortano.core.model

import com.dortano.core.network.leads.LeadsSubmitTicket
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.uuid.Uuid
import kotlinx.serialization.json.Json

class WireFormTest {
    private val uuid = Uuid.parse("0f8fad5b-d9cb-469f-a165-70867728950e")

    @Test
    fun idsTravelAsThePlainUuid() {
        val json = Json.encodeToString(LeadsSubmitTicket(TicketId(uuid)))
        // The id is a plain string field, with no object around the UUID.
        assertEquals("""{"ticketId":"$uuid"}""", json)
        assertEquals(TicketId(uuid), Json.decodeFromString<LeadsSubmitTicket>(json).ticketId)
        // toString also gives the bare UUID.
        assertEquals(uuid.toString(), AccountId(uuid).toString())
    }

    @Test
    fun enumsTravelAsTheirWireNames() {
        assertEquals("\"past_due\"", Json.encodeToString(AccountStatus.PAST_DUE))
        assertEquals("\"in_transit\"", Json.encodeToString(ShipmentStatus.IN_TRANSIT))
        assertEquals(ItemType.ROUNDING_ADJUSTMENT, Json.decodeFromString<ItemType>("\"rounding_adjustment\""))
        assertEquals(PaymentMethod.Check, Json.decodeFromString<PaymentMethod>("\"check\""))
    }

    @Test
    fun cameraIdsKeepTheirKind() {
        val ids = listOf<CameraId>(IpCameraId(uuid), DeviceCameraId("USB camera"), DisabledCameraId)
        // Each value, the DisabledCameraId object too, must decode equal to what was encoded.
        ids.forEach { assertEquals(it, Json.decodeFromString(CameraId.serializer(), Json.encodeToString(CameraId.serializer(), it))) }
    }
}
