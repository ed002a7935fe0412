package com.dortano.core.model

import kotlin.jvm.JvmInline

/** The name of a file in the device's image store, such as a captured picture. */
@JvmInline
value class FileKey(val name: String)
