package com.dortano.core.model

/** The side of a driver's license a picture shows. */
enum class LicensePictureLabel {
    Front,
    Back,
}
