package com.dortano.compose.screens.vehicleedit

/** The vehicle form's text, as loaded and as given back to be saved; an empty field is "". */
data class VehicleState(
    val plateNumber: String,
    val plateState: String,
    val make: String,
    val model: String,
    val year: String,
    val color: String,
    val vin: String,
    val description: String,
)
