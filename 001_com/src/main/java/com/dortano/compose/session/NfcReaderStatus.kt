package com.dortano.compose.session

/** A card reader the device can choose, and whether it answers. */
data class Factor(val id: String, val status: NfcReaderStatus)

enum class NfcReaderStatus {
    Connected,
    Available,
    Unavailable,
}
