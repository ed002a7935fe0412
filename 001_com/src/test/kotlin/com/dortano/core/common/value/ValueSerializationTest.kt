package com.dortano.core.common.value

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlin.test.Test
import kotlin.test.assertEquals

class ValueSerializationTest {

    /** The value fields as the DTOs in core.network declare them. */
    @Serializable
    private data class Row(
        @SerialName("opening_float") @Serializable(with = MoneySerializer::class) val openingFloat: Money,
        @Serializable(with = MoneySerializer::class) val variance: Money?,
        @Serializable(with = WeightSerializer::class) val gross: Weight?,
        val tare: Weight,
        val price: Price?,
        @Serializable(with = PercentageAsFractionSerializer::class) val contamination: Percentage?,
        @Serializable(with = PriceVariableValueSerializer::class) val value: PriceVariableValue,
    )

    @Test
    fun valuesTravelAsExactNumbers() {
        val row = Row(
            openingFloat = Money(12_550),
            variance = null,
            gross = Weight(1_234_500),
            tare = Weight(0),
            price = Price(8_525),
            contamination = Percentage("12.5".toBigDecimal()),
            value = PriceVariableValue.from("4.12345678901234567890")!!,
        )
        val json = Json.encodeToString(row)
        assertEquals(
            """{"opening_float":125.5,"variance":null,"gross":1234.5,"tare":0,"price":0.8525,"contamination":0.125,"value":4.1234567890123456789}""",
            json,
        )
        assertEquals(row, Json.decodeFromString<Row>(json))
    }

    @Test
    fun numbersAndNumericStringsFromTheServerDecode() {
        val row = Json.decodeFromString<Row>(
            """{"opening_float":"100.00","variance":-0.004,"gross":10,"tare":0.5,"price":null,"contamination":1,"value":"3"}""",
        )
        assertEquals(Money(10_000), row.openingFloat)
        assertEquals(Money(0), row.variance)
        assertEquals(Weight(10_000), row.gross)
        assertEquals(Weight(500), row.tare)
        assertEquals(Percentage.MAX, row.contamination)
        assertEquals(PriceVariableValue.from("3.0"), row.value)
    }
}
