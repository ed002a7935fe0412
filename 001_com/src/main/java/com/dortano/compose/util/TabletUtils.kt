/*
 * Helpers for the Wacom STU tablet and for AWT drawing. They format device identifiers for log
 * text, choose an image encoding from the tablet's capability flags, and draw boxed, centred
 * labels into a Graphics2D.
 */
package com.dortano.compose.util

import com.WacomGSS.STU.Protocol.EncodingMode
import com.WacomGSS.STU.Protocol.ProtocolHelper
import com.WacomGSS.STU.STUException
import com.WacomGSS.STU.Tablet
import com.WacomGSS.STU.UsbDevice

import java.awt.Color
import java.awt.Graphics2D

internal fun UsbDevice.describeUsbDevice(): String =
    buildString {
        // Masking with 0xFFFF undoes sign extension, so an id of -1 prints as ffff rather than
        // ffffffff.
        append("%04x:%04x".format(
            idVendor.toInt() and 0xFFFF,
            idProduct.toInt() and 0xFFFF,
        ))
    }

internal fun Tablet.describeTablet(): String =
    buildString {
        // Reading information can throw STUException; the fallback text keeps the description
        // usable.
        val modelDescription = try {
            information.run { "$modelName firmware $firmwareMajorVersion.$firmwareMinorVersion" }
        } catch (_: STUException) {
            "unknown model"
        }

        append(modelDescription)
        append(", product id ")
        append("%04x".format(productId.toInt() and 0xFFFF))
    }

// Picks the richest encoding the tablet reports, using the bulk variant when it supports writes.
internal fun Tablet.encodingMode(): EncodingMode {
    val encodingFlag = ProtocolHelper.simulateEncodingFlag(productId, capability.encodingFlag).toInt()
    return when {
        // The 0x08 bit is checked first, so a flag of 0x0C picks 24-bit even though 0x04 is also
        // set.
        encodingFlag and 0x08 != 0 -> if (supportsWrite()) EncodingMode.EncodingMode_24bit_Bulk else EncodingMode.EncodingMode_24bit
        encodingFlag and 0x04 != 0 -> if (supportsWrite()) EncodingMode.EncodingMode_16bit_Bulk else EncodingMode.EncodingMode_16bit
        else -> EncodingMode.EncodingMode_1bit
    }
}

internal fun Graphics2D.drawLabeledBox(
    position: Position,
    text: String,
    backgroundColor: Color,
    foregroundColor: Color,
) {
    color = backgroundColor
    fillRect(position.x, position.y, position.width, position.height)
    color = foregroundColor
    drawRect(position.x, position.y, position.width, position.height)
    color = foregroundColor
    drawCenteredText(text, position)
}

internal fun Graphics2D.drawCenteredText(text: String, position: Position) {
    val fontMetrics = getFontMetrics(font)
    val height = fontMetrics.height
    val width = fontMetrics.stringWidth(text)

    // For a box at x=10 with width 100 and text 40 wide, drawX is 40. Text wider than the box
    // starts left of it.
    val drawX = position.x + (position.width - width) / 2
    // Adding the ascent turns the centred top edge into the baseline that drawString expects.
    val drawY = position.y + (position.height - height) / 2 + fontMetrics.ascent

    drawString(text, drawX, drawY)
}
