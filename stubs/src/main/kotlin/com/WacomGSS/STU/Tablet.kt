// Stand-in for the Wacom STU SDK (com.WacomGSS.STU, not served by any registry here). A device SDK: this
// machine has no STU tablet, so discovery finds none and every call that needs a connected tablet throws
// STUException, which lets the signature code run and report no tablet.
package com.WacomGSS.STU

import com.WacomGSS.STU.Protocol.Capability
import com.WacomGSS.STU.Protocol.EncodingMode
import com.WacomGSS.STU.Protocol.InkingMode
import com.WacomGSS.STU.Protocol.Information
import com.WacomGSS.STU.Protocol.PenData
import com.WacomGSS.STU.Protocol.Rectangle

class STUException(message: String) : Exception(message)

internal fun noTablet(): Nothing = throw STUException("No Wacom STU tablet connected")

/** Receives what a connected tablet reports. */
interface ITabletHandler {
    fun onPenData(penData: PenData)
    fun onGetReportException(e: STUException)
}

class UsbDevice private constructor(val idVendor: Short, val idProduct: Short) {
    companion object {
        @JvmStatic
        fun getUsbDevices(): Array<UsbDevice>? = emptyArray()
    }
}

class TlsDevice private constructor() {
    companion object {
        @JvmStatic
        fun getTlsDevices(): Array<TlsDevice>? = emptyArray()
    }
}

class Tablet {
    val isConnected: Boolean get() = false
    val capability: Capability get() = noTablet()
    val information: Information get() = noTablet()
    val productId: Int get() = noTablet()

    fun usbConnect(device: UsbDevice, exclusiveLock: Boolean): Int = noTablet()
    fun tlsConnect(device: TlsDevice): Int = noTablet()
    fun disconnect() {}

    // Handlers hear from a connected tablet only, so with none there is nothing to hand them.
    fun addTabletHandler(handler: ITabletHandler) {}
    fun removeTabletHandler(handler: ITabletHandler) {}

    fun isSupported(reportId: Byte): Boolean = noTablet()
    fun supportsWrite(): Boolean = noTablet()
    fun setInkingMode(mode: InkingMode): Unit = noTablet()
    fun setHandwritingDisplayArea(area: Rectangle): Unit = noTablet()
    fun writeImage(mode: EncodingMode, data: ByteArray): Unit = noTablet()
}
