// Stand-in for Topaz SigPlus (com.topaz.sigplus, not served by any registry here). A device SDK: this
// machine has no Topaz pad, so opening a port leaves the tablet state at 0 (closed) and every call that
// needs an open pad throws IOException, which lets the signature code run and report no tablet.
package com.topaz.sigplus

import java.awt.Image
import java.io.IOException

class SigPlus {
    private var model = ""
    private var port = ""

    private fun noTablet(): Nothing = throw IOException("No Topaz tablet $model on $port")

    fun setTabletModel(model: String) {
        this.model = model
    }

    fun setTabletComPort(port: String) {
        this.port = port
    }

    /** 1 asks to open the pad, 0 to close it; with no pad it stays closed. */
    fun setTabletState(state: Int) {}

    fun getTabletState(): Int = 0

    val tabletLogicalXSize: Int
        @JvmName("tabletLogicalXSize") get() = noTablet()
    val tabletLogicalYSize: Int
        @JvmName("tabletLogicalYSize") get() = noTablet()

    fun getTabletLogicalXSize(): Int = tabletLogicalXSize
    fun getTabletLogicalYSize(): Int = tabletLogicalYSize

    fun getTabletLCDXSize(): Int = noTablet()
    fun getTabletLCDYSize(): Int = noTablet()
    fun lcdGetLCDSize(): Int = noTablet()
    fun setLCDCaptureMode(mode: Int): Unit = noTablet()
    fun lcdSetWindow(x: Int, y: Int, width: Int, height: Int): Unit = noTablet()
    fun lcdRefresh(mode: Int, x: Int, y: Int, width: Int, height: Int): Unit = noTablet()
    fun lcdWriteImage(destination: Int, mode: Int, x: Int, y: Int, width: Int, height: Int, image: Image): Unit = noTablet()
    fun keyPadSetSigWindow(coordinates: Int, x: Int, y: Int, width: Int, height: Int): Unit = noTablet()
    fun keyPadClearHotSpotList(): Unit = noTablet()
    fun keyPadAddHotSpot(number: Int, coordinates: Int, x: Int, y: Int, width: Int, height: Int): Unit = noTablet()
    fun keyPadQueryHotSpot(number: Int): Int = noTablet()
    fun clearTablet(): Unit = noTablet()
    fun getNumberOfStrokes(): Int = noTablet()
    fun getNumPointsForStroke(stroke: Int): Int = noTablet()
    fun getPointXValue(stroke: Int, point: Int): Int = noTablet()
    fun getPointYValue(stroke: Int, point: Int): Int = noTablet()
}
