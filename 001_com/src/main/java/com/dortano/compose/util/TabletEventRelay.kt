package com.dortano.compose.util

import com.WacomGSS.STU.ITabletHandler
import com.WacomGSS.STU.STUException
import com.WacomGSS.STU.Protocol.PenData

/**
 * Hands a Wacom tablet's pen reports and read errors on to the two callbacks.
 */
internal class TabletEventRelay(
    private val penData: (PenData) -> Unit,
    private val error: (STUException) -> Unit,
) : ITabletHandler {
    override fun onPenData(penData: PenData) = this.penData(penData)

    override fun onGetReportException(e: STUException) = error(e)
}
