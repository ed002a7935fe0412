package com.dortano.compose.components

/** The read button a scale read belongs to: the gross or tare section, or the editor keyboard. */
public enum class ScaleReadSource {
    GrossSection,
    TareSection,
    Keyboard,
}
