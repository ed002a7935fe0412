/*
 * Lays out the package editor form from state and controllers supplied by the caller, and keeps
 * nothing of its own except a remembered camera action. Each recomposition reads the package,
 * input, active-field and shipment states. Taps write only to the two menu-visibility flags, and
 * package type choices go to the view model. The gross and tare sections send focus changes, taps
 * and scale reads through shared helpers that take both focus requesters. Both sections use one
 * scale read controller, which gives each button its state by source. While the package is null,
 * units fall back to POUND.
 */
package com.dortano.compose.screens.packageeditor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.dortano.compose.components.CaptureNavigationGuard
import com.dortano.compose.components.EditorComponents
import com.dortano.compose.components.ScaleReadController
import com.dortano.compose.components.ScaleReadSource
import com.dortano.compose.components.camera.DisabledCameraState
import com.dortano.compose.components.camera.CameraState
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.gross
import com.dortano.compose.generated.resources.tare
import com.dortano.core.model.Category
import com.dortano.core.model.Commodity
import com.dortano.core.model.Shipment
import com.dortano.core.model.ShipmentPackage
import com.dortano.core.model.weight.UnitOfMeasure
import org.jetbrains.compose.resources.stringResource

// Package editor body: commodity header with photo action, gross and tare weight inputs,
// net weight, package type and shipment, laid out in a column.
@Composable
internal fun PackageDetailsForm(
    captureGuard: CaptureNavigationGuard,
    onCameraAction: () -> Unit,
    commodity: Commodity?,
    category: Category?,
    cameraState: CameraState,
    viewModel: PackageEditorViewModel,
    packageState: State<ShipmentPackage?>,
    menuVisible: MutableState<Boolean>,
    grossFocusRequester: FocusRequester,
    scaleReadController: ScaleReadController<PackageActiveField>,
    tareFocusRequester: FocusRequester,
    inputState: MutableState<PackageInputState>,
    activeFieldState: MutableState<PackageActiveField>,
    shipmentsState: State<List<Shipment>>,
    confirmMenuVisible: MutableState<Boolean>,
    modifier: Modifier,
    showPhotoButton: Boolean,
) {
    // Keyed on captureGuard and onCameraAction, so the action wrapped by guardAction under the
    // label "camera navigation" is rebuilt only when one of them changes, not on every
    // recomposition.
    val cameraAction = remember(captureGuard, onCameraAction) {
        captureGuard.guardAction("camera navigation", onCameraAction)
    }
    // Children are stacked with 8 dp between them and aligned to the start edge.
    androidx.compose.foundation.layout.Column(
        modifier = modifier,
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The photo action shows only when the caller allows it and the camera is not UNAVAILABLE;
        // both must hold.
        // The commodity section shows once the package has loaded.
        packageState.value?.let { pkg -> PackageCommoditySection(
            pkg = pkg,
            commodity = commodity,
            category = category,
            showPhotoButton = showPhotoButton && cameraState != DisabledCameraState,
            onChangeTapped = { menuVisible.value = true },
            onTakePhoto = cameraAction,
        ) }

        // Each weight section takes weight(1f), so gross and tare split the row width equally. Top
        // alignment keeps them level when their heights differ.
        androidx.compose.foundation.layout.Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp),
        ) {
            // Gross is highlighted only while activeFieldState holds GROSS. Tap and scale-read
            // both pass the gross and tare requesters to the helpers, and the button state comes
            // from the GrossSection source.
            EditorComponents.WeightSection(
                modifier = Modifier.weight(1f),
                label = stringResource(Res.string.gross).uppercase(),
                value = inputState.value.grossInput,
                unit = packageState.value?.unitOfMeasure ?: UnitOfMeasure.POUND,
                isActive = activeFieldState.value == PackageActiveField.GROSS,
                focusRequester = grossFocusRequester,
                onFocusChanged = { onGrossFocusChanged(it, activeFieldState) },
                onTap = { requestGrossFocus(grossFocusRequester, tareFocusRequester) },
                onReadScale = { requestGrossFocusAndRead(grossFocusRequester, tareFocusRequester, scaleReadController) },
                scaleButtonState = scaleReadController.stateFor(ScaleReadSource.GrossSection),
                onCancelRead = scaleReadController::cancel,
            )
            // Tare mirrors gross with TARE and the TareSection source. Both sections call the same
            // controller cancel, so either cancel button reaches the one controller.
            EditorComponents.WeightSection(
                modifier = Modifier.weight(1f),
                label = stringResource(Res.string.tare).uppercase(),
                value = inputState.value.tareInput,
                unit = packageState.value?.unitOfMeasure ?: UnitOfMeasure.POUND,
                isActive = activeFieldState.value == PackageActiveField.TARE,
                focusRequester = tareFocusRequester,
                onFocusChanged = { onTareFocusChanged(it, activeFieldState) },
                onTap = { requestTareFocus(grossFocusRequester, tareFocusRequester) },
                onReadScale = { requestTareFocusAndRead(grossFocusRequester, tareFocusRequester, scaleReadController) },
                scaleButtonState = scaleReadController.stateFor(ScaleReadSource.TareSection),
                onCancelRead = scaleReadController::cancel,
            )
        }

        // The net weight is taken as-is from inputState rather than worked out here. It uses the
        // same POUND fallback unit as the weight inputs.
        PackageNetSection(
            netDecimal = inputState.value.netWeight,
            unit = packageState.value?.unitOfMeasure ?: UnitOfMeasure.POUND,
        )

        // Before the package loads, packageType is null. A selection goes straight to
        // viewModel.setPackageType.
        PackagePackageTypeSection(
            packageType = packageState.value?.packageType,
            onSelect = viewModel::setPackageType,
        )

        // Linear scan for the first shipment whose id equals the package's shipmentId. With no
        // match the section receives null.
        PackageShipmentSection(
            shipment = shipmentsState.value.firstOrNull { it.id == packageState.value?.shipmentId },
            onChangeTapped = { confirmMenuVisible.value = true },
        )
    }
}
