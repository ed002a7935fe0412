/*
 * The physical form of a package, serialized as lowercase names such as bale.
 */
package com.dortano.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PackageType {
    @SerialName("box") BOX,
    @SerialName("bale") BALE,
    @SerialName("container") CONTAINER,
    @SerialName("trailer") TRAILER,
}
