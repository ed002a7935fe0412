package com.dortano.core.common.util

import kotlin.uuid.Uuid

object UuidParser {
    /** The UUID in [text] (hex-and-dash or plain hex form), or null when it is not one. */
    fun parseOrNull(text: String): Uuid? = Uuid.parseOrNull(text)
}
