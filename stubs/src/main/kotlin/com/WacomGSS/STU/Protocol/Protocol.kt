// Stand-in for the Wacom STU SDK's protocol types (com.WacomGSS.STU.Protocol, not served by any registry
// here). With no tablet on this machine nothing is ever sent, so the encoding helpers throw STUException.
package com.WacomGSS.STU.Protocol

import com.WacomGSS.STU.noTablet
import java.awt.image.BufferedImage

class Capability(
    val screenWidth: Int,
    val screenHeight: Int,
    val tabletMaxX: Int,
    val tabletMaxY: Int,
    val encodingFlag: Byte,
)

class Information(val modelName: String, val firmwareMajorVersion: Int, val firmwareMinorVersion: Int)

/** One pen report: switch (0 = lifted) and position in tablet units. */
class PenData(val sw: Int, val x: Int, val y: Int)

class Rectangle(val upperLeftX: Int, val upperLeftY: Int, val lowerRightX: Int, val lowerRightY: Int)

enum class InkingMode { Off, On }

enum class EncodingMode {
    EncodingMode_1bit,
    EncodingMode_16bit,
    EncodingMode_16bit_Bulk,
    EncodingMode_24bit,
    EncodingMode_24bit_Bulk,
}

object ProtocolHelper {
    @JvmStatic
    fun simulateEncodingFlag(productId: Int, encodingFlag: Byte): Byte = noTablet()

    @JvmStatic
    fun flatten(image: BufferedImage, width: Int, height: Int, mode: EncodingMode): ByteArray = noTablet()
}
