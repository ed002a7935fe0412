package com.dortano.core.common.value

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonUnquotedLiteral
import kotlinx.serialization.json.jsonPrimitive
import java.math.BigDecimal

/**
 * Writes a decimal as an exact JSON number (numeric columns) and reads it from a JSON number or
 * string; other formats carry the plain text.
 */
abstract class DecimalSerializer<T>(name: String) : KSerializer<T> {

    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor(name, PrimitiveKind.STRING)

    protected abstract fun toDecimal(value: T): BigDecimal

    protected abstract fun fromDecimal(decimal: BigDecimal): T

    @OptIn(ExperimentalSerializationApi::class)
    override fun serialize(encoder: Encoder, value: T) {
        val text = toDecimal(value).stripTrailingZeros().toPlainString()
        if (encoder is JsonEncoder) {
            encoder.encodeJsonElement(JsonUnquotedLiteral(text))
        } else {
            encoder.encodeString(text)
        }
    }

    override fun deserialize(decoder: Decoder): T {
        val text = if (decoder is JsonDecoder) {
            decoder.decodeJsonElement().jsonPrimitive.content
        } else {
            decoder.decodeString()
        }
        return fromDecimal(BigDecimal(text))
    }
}

/** Money as a decimal number of currency units, such as 12.5 for 1250 cents. */
object MoneySerializer : DecimalSerializer<Money>("com.dortano.core.common.value.Money") {
    override fun toDecimal(value: Money) = value.toBigDecimal()
    override fun fromDecimal(decimal: BigDecimal) = Money.of(decimal)
}

/** A weight as a decimal number of its unit. */
object WeightSerializer : DecimalSerializer<Weight>("com.dortano.core.common.value.Weight") {
    override fun toDecimal(value: Weight) = value.toBigDecimal()
    override fun fromDecimal(decimal: BigDecimal) = Weight.of(decimal)
}

/** A price as a decimal number of currency units per pricing unit. */
object PriceSerializer : DecimalSerializer<Price>("com.dortano.core.common.value.Price") {
    override fun toDecimal(value: Price) = value.toBigDecimal()
    override fun fromDecimal(decimal: BigDecimal) = Price.of(decimal)
}

/** A percentage as a fraction of one, such as 0.125 for 12.5 %. */
object PercentageAsFractionSerializer : DecimalSerializer<Percentage>("com.dortano.core.common.value.PercentageAsFraction") {
    override fun toDecimal(value: Percentage): BigDecimal = value.percent.movePointLeft(2)
    override fun fromDecimal(decimal: BigDecimal) = Percentage(decimal.movePointRight(2))
}

/** A price variable's value as an exact decimal number. */
object PriceVariableValueSerializer : DecimalSerializer<PriceVariableValue>("com.dortano.core.common.value.PriceVariableValue") {
    override fun toDecimal(value: PriceVariableValue) = value.value
    override fun fromDecimal(decimal: BigDecimal) = PriceVariableValue(decimal.stripTrailingZeros())
}
