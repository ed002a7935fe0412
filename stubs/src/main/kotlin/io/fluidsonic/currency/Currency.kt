// Stand-in for io.fluidsonic.currency (not served by any registry here): ISO 4217 currency codes and
// currencies, handing on to java.util.Currency.
package io.fluidsonic.currency

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** A three-letter ISO 4217 code such as "USD"; serialized as that string. */
@Serializable(with = CurrencyCode.Serializer::class)
class CurrencyCode private constructor(private val value: String) {
    override fun equals(other: Any?) = other is CurrencyCode && other.value == value
    override fun hashCode() = value.hashCode()
    override fun toString() = value

    companion object {
        /** The code for [code] in any letter case; it must be three letters. */
        fun parse(code: String): CurrencyCode {
            require(code.length == 3 && code.all(Char::isLetter)) { "Invalid currency code: $code" }
            return CurrencyCode(code.uppercase())
        }
    }

    internal object Serializer : KSerializer<CurrencyCode> {
        override val descriptor = PrimitiveSerialDescriptor("io.fluidsonic.currency.CurrencyCode", PrimitiveKind.STRING)
        override fun serialize(encoder: Encoder, value: CurrencyCode) = encoder.encodeString(value.value)
        override fun deserialize(decoder: Decoder) = parse(decoder.decodeString())
    }
}

/** A currency known to the JVM. */
class Currency private constructor(private val currency: java.util.Currency) {
    val code: CurrencyCode get() = CurrencyCode.parse(currency.currencyCode)

    /** Digits after the decimal point, e.g. 2 for USD and 0 for JPY. */
    val defaultFractionDigits: Int get() = currency.defaultFractionDigits.coerceAtLeast(0)

    override fun equals(other: Any?) = other is Currency && other.currency == currency
    override fun hashCode() = currency.hashCode()
    override fun toString() = currency.currencyCode

    companion object {
        /** The currency of [code]; throws IllegalArgumentException for a code the JVM doesn't know. */
        fun forCode(code: CurrencyCode): Currency = Currency(java.util.Currency.getInstance(code.toString()))
    }
}
