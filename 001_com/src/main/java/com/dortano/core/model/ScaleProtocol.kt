package com.dortano.core.model

/**
 * How a scale sends its weight: continuously, with a motion flag, or only when asked with ENQ
 * (0x05), with no motion flag.
 */
enum class ScaleProtocol {
    CONTINUOUS,
    ENQ,
}
