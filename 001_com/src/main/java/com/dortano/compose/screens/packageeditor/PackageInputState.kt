package com.dortano.compose.screens.packageeditor

import com.dortano.core.common.value.MoneyFormatter
import com.dortano.core.common.value.Weight
import com.dortano.core.model.Picture
import com.dortano.core.model.ShipmentPackage

/** The package editor field that keypad and keyboard input go to. */
enum class PackageActiveField { GROSS, TARE, PKG_ID, NONE }

/** Which weight the tare entry counts against: none yet, the gross reading, or a net entry. */
enum class PackageInputMode { NONE, GROSS, NET }

/** The package editor's typed input: weight texts, shipment and reference, photos. */
data class PackageInputState(
    val gross: String = "",
    val tare: String = "",
    val weightGross: String = "",
    val activePackageId: String = "",
    val shipmentId: String = "",
    val reference: String = "",
    val inputMode: PackageInputMode = PackageInputMode.NONE,
    val activeField: PackageActiveField = PackageActiveField.GROSS,
    val photos: List<Picture> = emptyList(),
    val photosEnabled: Boolean = true,
) {
    val grossInput: String get() = gross
    val grossText: String get() = gross
    val tareInput: String get() = tare
    val categories: List<Picture> get() = photos

    /** Gross less tare; a blank or unreadable entry counts as zero. */
    val netWeight: Weight get() = weightOf(gross) - weightOf(tare)

    fun isGrossFull(): Boolean = gross.isNotBlank()
    fun isTareFull(): Boolean = tare.isNotBlank()
    fun hasInput(): Boolean = isGrossFull() || isTareFull()

    fun shipmentIdLabel(fallback: String): String = shipmentId.ifBlank { fallback }
    fun packageIdLabel(fallback: String): String = activePackageId.ifBlank { fallback }

    private fun weightOf(text: String): Weight = MoneyFormatter.parseWeight(text) ?: Weight.ZERO
}

/** The input state a loaded package starts from; empty while no package is loaded. */
fun ShipmentPackage?.toPackageInputState(): PackageInputState = PackageInputState(
    gross = this?.gross?.toString().orEmpty(),
    tare = this?.tare?.toString().orEmpty(),
    activePackageId = this?.name.orEmpty(),
    shipmentId = this?.shipmentId?.toString().orEmpty(),
    reference = this?.notes.orEmpty(),
)
