package com.dortano.compose.util

/** What kind of device the program runs on. */
object DeviceUtils {
    /** A desktop screen has a tablet's room, so the editors show their camera and photo controls. */
    fun isTablet(): Boolean = true
}
