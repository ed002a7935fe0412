/*
 * Builds a vehicle edit screen from a view model: VehicleEditScreen puts VehicleEditContent inside
 * a titled scaffold with back navigation, and the content renders a photo slot above eight text
 * fields and a save button. Form state flows one way: the form flow is collected and read by every
 * field, and each edit copies the current VehicleForm with one property replaced and passes the
 * whole copy to updateForm. The new value reaches the screen only when the flow emits again. The
 * photo comes from a separate picture flow, and tapping it only calls onPhotoClick. Saving hands
 * onAction to the view model's save.
 */
package com.dortano.compose.screens.vehicleedit

import com.dortano.compose.components.SpacedColumn
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.dortano.compose.components.FormTextField
import com.dortano.compose.components.PictureView
import com.dortano.compose.components.ScreenScaffold
import com.dortano.compose.theme.screenPadding
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.save
import com.dortano.compose.generated.resources.vehicle_color
import com.dortano.compose.generated.resources.vehicle_edit_title
import com.dortano.compose.generated.resources.vehicle_make
import com.dortano.compose.generated.resources.vehicle_model
import com.dortano.compose.generated.resources.vehicle_name
import com.dortano.compose.generated.resources.vehicle_notes
import com.dortano.compose.generated.resources.vehicle_plate
import com.dortano.compose.generated.resources.vehicle_vin
import com.dortano.compose.generated.resources.vehicle_year
import com.dortano.core.model.Picture
import com.dortano.core.navigation.vehicleedit.VehicleEditViewModel
import com.dortano.core.navigation.vehicleedit.VehicleForm

import kotlinx.coroutines.Dispatchers

import org.jetbrains.compose.resources.stringResource

/**
 * onBack goes only to the scaffold's back navigation, while onAction and onPhotoClick pass
 * unchanged to the content.
 */
@Composable
fun VehicleEditScreen(
    viewModel: VehicleEditViewModel,
    onAction: (Long) -> Unit,
    onPhotoClick: () -> Unit,
    onBack: () -> Unit,
) {
    ScreenScaffold(
        title = stringResource(Res.string.vehicle_edit_title),
        navigateBack = onBack,
    ) {
        VehicleEditContent(viewModel, onAction, onPhotoClick)
    }
}

@Composable
fun VehicleEditContent(
    viewModel: VehicleEditViewModel,
    onAction: (Long) -> Unit,
    onPhotoClick: () -> Unit,
) {
    // The flow is collected in Dispatchers.Main.immediate, so an emission made on the main thread
    // is taken up without waiting for a new dispatch. Typed text shows only after updateForm emits
    // it back here, which makes this round trip part of every keystroke.
    val form: VehicleForm by viewModel.form.collectAsState(Dispatchers.Main.immediate)
    Column(modifier = Modifier.fillMaxSize()) {
        // weight(1f) gives this column all the height left after the save button below is
        // measured, so the button keeps its place at the bottom.
        SpacedColumn(
            modifier = Modifier.fillMaxWidth().weight(1f),
            contentPadding = PaddingValues(horizontal = screenPadding()),
        ) {
            // The image reads its own picture flow, so a photo change does not go through
            // VehicleForm or updateForm.
            VehicleImage(viewModel, onPhotoClick)
            // Vehicle data fields
            FormTextField(
                value = form.name,
                onValueChange = { viewModel.updateForm(form.copy(name = it)) },
                label = Res.string.vehicle_name,
                focusDirection = FocusDirection.Down,
                maxLength = 16,
            )
            // Each lambda copies the form read in the latest composition. For example, typing "A"
            // into an empty plate sends form.copy(plate = "A") with the other seven fields
            // unchanged. Each field has its own maxLength.
            FormTextField(
                value = form.plate,
                onValueChange = { viewModel.updateForm(form.copy(plate = it)) },
                label = Res.string.vehicle_plate,
                focusDirection = FocusDirection.Down,
                maxLength = 16,
            )
            FormTextField(
                value = form.make,
                onValueChange = { viewModel.updateForm(form.copy(make = it)) },
                label = Res.string.vehicle_make,
                focusDirection = FocusDirection.Down,
                maxLength = 50,
            )
            FormTextField(
                value = form.model,
                onValueChange = { viewModel.updateForm(form.copy(model = it)) },
                label = Res.string.vehicle_model,
                focusDirection = FocusDirection.Down,
                maxLength = 100,
            )
            // The numeric keyboard and a limit of 4 match a four-digit year, but the value is
            // still kept as a String in the form.
            FormTextField(
                value = form.year,
                onValueChange = { viewModel.updateForm(form.copy(year = it)) },
                label = Res.string.vehicle_year,
                keyboardType = KeyboardType.Number,
                focusDirection = FocusDirection.Down,
                maxLength = 4,
            )
            FormTextField(
                value = form.color,
                onValueChange = { viewModel.updateForm(form.copy(color = it)) },
                label = Res.string.vehicle_color,
                focusDirection = FocusDirection.Down,
                maxLength = 50,
            )
            FormTextField(
                value = form.vin,
                onValueChange = { viewModel.updateForm(form.copy(vin = it)) },
                label = Res.string.vehicle_vin,
                focusDirection = FocusDirection.Down,
                maxLength = 100,
            )
            // Notes is the only field that allows several lines, and at 255 it has the highest
            // length limit.
            FormTextField(
                value = form.notes,
                onValueChange = { viewModel.updateForm(form.copy(notes = it)) },
                label = Res.string.vehicle_notes,
                focusDirection = FocusDirection.Down,
                singleLine = false,
                maxLength = 255,
            )
        }
        // Kept outside the SpacedColumn so it stays visible however long the form is. The view
        // model's save receives onAction and decides when it is called.
        Button(
            onClick = { viewModel.save(onAction) },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = screenPadding(), vertical = 8.dp),
        ) {
            // The label comes from the generated string resources, like the screen title and field
            // labels.
            Text(stringResource(Res.string.save))
        }
    }
}

@Composable
fun VehicleImage(viewModel: VehicleEditViewModel, onPhotoClick: () -> Unit,) {
    // This is collected without a dispatcher argument, unlike the form. It is nullable and holds
    // null when no picture is set.
    val vehicleImage: Picture? by viewModel.picture.collectAsState()
    Box(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Both this view's clickable and the placeholder Surface call onPhotoClick, so a tap on a
        // set picture or on the empty slot starts the same action. Both are 160 dp with the medium
        // shape and 2 dp elevation, so the layout does not shift when one replaces the other.
        PictureView(
            picture = vehicleImage,
            modifier = Modifier
                .align(Alignment.Center)
                .size(160.dp, 160.dp)
                .clickable(onClick = onPhotoClick),
            placeholder = {
                // Shown while no picture is set; tapping it also picks a photo
                Surface(
                    onClick = onPhotoClick,
                    modifier = Modifier.size(160.dp, 160.dp),
                    shape = MaterialTheme.shapes.medium,
                    shadowElevation = 2.dp,
                ) {
                    // A null contentDescription keeps screen readers from announcing the plus icon
                    // on its own.
                    Icon(Icons.Default.Add, contentDescription = null)
                }
            },
            contentScale = ContentScale.Crop,
            shape = MaterialTheme.shapes.medium,
            elevation = 2.dp,
        )
    }
}
