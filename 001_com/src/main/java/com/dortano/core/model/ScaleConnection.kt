package com.dortano.core.model

/** Where the scale is reached (a serial-to-Ethernet port) and how it is read. */
data class ScaleConnection(
    val hostname: String,
    val port: Int,
    val protocol: ScaleProtocol,
    val motionTolerance: Double,
)
