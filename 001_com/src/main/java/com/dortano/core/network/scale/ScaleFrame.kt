package com.dortano.core.network.scale

import java.math.BigDecimal

/** One reading a scale sent: the weight as text and whether the scale flagged it as moving. */
data class ScaleReading(val weight: BigDecimal, val moving: Boolean)

/**
 * Reads one frame of a scale's output, such as "ST,GS,+  0012.5lb", "1 00123 LB" or " 123 LB M".
 * The weight is the number just before the unit (so "1 00123 LB" is 123, not 1). "M", "US" or
 * "MO" marks a moving weight. Throws [ScaleFrameException] for a negative weight and for frames
 * that hold no weight or an error flag (overload, underload).
 */
object ScaleFrame {
    private val weight = Regex("""([-+]?)\s*(\d+(?:\.\d+)?)\s*(lbs?|kg|g|oz|t)\b""", RegexOption.IGNORE_CASE)
    private val errorFlags = Regex("""\b(OL|UL|ERR\w*|E\d+)\b|\^+|-{3,}""", RegexOption.IGNORE_CASE)
    private val motionFlags = Regex("""\b(M|US|MO)\b""")

    fun parse(frame: String): ScaleReading {
        val text = frame.filter { it >= ' ' }.trim()
        if (errorFlags.containsMatchIn(text)) throw ScaleFrameException("Scale reports an error: $text")
        val match = weight.findAll(text).lastOrNull() ?: throw ScaleFrameException("Unreadable scale reading: $text")
        if (match.groupValues[1] == "-") throw ScaleFrameException("Scale reads a negative weight")
        val rest = text.removeRange(match.range)
        return ScaleReading(BigDecimal(match.groupValues[2]).stripTrailingZeros(), motionFlags.containsMatchIn(rest))
    }
}

class ScaleFrameException(message: String) : Exception(message)
