/*
 * Renders an edit form for one vehicle from a view model's UI state. VehicleEditScreen collects
 * that state and shows one of three views: the form, a message that the vehicle id is invalid, or
 * an empty state. It also passes a saved vehicle id back to its caller. VehicleEditContent fills
 * one text field per vehicle property from the loaded VehicleState, and its save button copies
 * their current text into a new VehicleState for saveVehicle. VehicleImage shows the picture or a
 * placeholder, and tapping either opens the camera.
 */
package com.dortano.compose.screens.vehicleedit

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.description
import com.dortano.compose.generated.resources.invalidVehicleId
import com.dortano.compose.generated.resources.vehicle
import com.dortano.compose.generated.resources.vehiclePlateNumber
import com.dortano.compose.generated.resources.vehiclePlateState
import com.dortano.compose.generated.resources.vehicle_color
import com.dortano.compose.generated.resources.vehicle_make
import com.dortano.compose.generated.resources.vehicle_model
import com.dortano.compose.generated.resources.vehicle_year
import com.dortano.compose.generated.resources.vin
import com.dortano.compose.components.EmptyState
import com.dortano.compose.components.FormTextField
import com.dortano.compose.components.PictureView
import com.dortano.compose.components.ScreenScaffold
import com.dortano.compose.components.SpacedColumn
import com.dortano.compose.theme.AppSpacing
import com.dortano.core.model.Picture
import com.dortano.core.model.VehicleId
import org.jetbrains.compose.resources.stringResource

/**
 * Wraps everything in ScreenScaffold with the vehicle title string, and gives navigateBack to the
 * scaffold.
 */
@Composable
fun VehicleEditScreen(
    viewModel: VehicleEditViewModel,
    savedVehicle: (VehicleId) -> Unit,
    navigateToCamera: () -> Unit,
    navigateBack: () -> Unit
) = ScreenScaffold(stringResource(Res.string.vehicle), navigateBack) {
    // collectAsState recomposes this block whenever the view model emits a new uiState.
    val uiState by viewModel.uiState.collectAsState()
    // loaded is checked before notFound, so if both flags are true the form wins.
    if (uiState.loaded) {
        VehicleEditContent(
            uiState.vehicleState,
            uiState.picture,
            viewModel::saveVehicle,
            navigateToCamera
        )
    } else if (uiState.notFound) {
        Text(
            stringResource(Res.string.invalidVehicleId),
            Modifier.padding(horizontal = AppSpacing.horizontal, vertical = 8.dp)
        )
    } else {
        // Shown whenever neither loaded nor notFound is set.
        EmptyState()
    }
    // Reports the saved vehicle once its id becomes available
    LaunchedEffect(uiState.savedVehicleId) {
        // The effect is keyed on savedVehicleId, so it restarts only when the id changes.
        // savedVehicle then fires once for each new non-null id, and a null id does nothing.
        uiState.savedVehicleId?.let {
            savedVehicle(it)
        }
    }
}

/**
 * The text fields hold the edits locally, and nothing reaches the view model until the save button
 * is pressed.
 */
@Composable
fun VehicleEditContent(
    vehicleState: VehicleState?,
    picture: Picture?,
    saveVehicle: (VehicleState) -> Unit,
    navigateToCamera: () -> Unit
) {
    // rememberTextFieldState uses its initial text only when the state is first created. A later
    // change to vehicleState does not overwrite what the user typed, and a null vehicleState
    // starts every field empty.
    val plateNumber = rememberTextFieldState(vehicleState?.plateNumber ?: "")
    val plateState = rememberTextFieldState(vehicleState?.plateState ?: "")
    val make = rememberTextFieldState(vehicleState?.make ?: "")
    val model = rememberTextFieldState(vehicleState?.model ?: "")
    val year = rememberTextFieldState(vehicleState?.year ?: "")
    val color = rememberTextFieldState(vehicleState?.color ?: "")
    val vin = rememberTextFieldState(vehicleState?.vin ?: "")
    val description = rememberTextFieldState(vehicleState?.description ?: "")
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // weight(1f) gives the form column all the height the button does not need, so the button
        // stays pinned below the fields.
        SpacedColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            contentPadding = PaddingValues(horizontal = AppSpacing.horizontal),
        ) {
            VehicleImage(picture, navigateToCamera)
            FormTextField(
                plateNumber, Res.string.vehiclePlateNumber, 16,
                focusDirection = FocusDirection.Down,
            )
            FormTextField(
                plateState, Res.string.vehiclePlateState, 16,
                focusDirection = FocusDirection.Down,
            )
            FormTextField(
                make, Res.string.vehicle_make, 50,
                focusDirection = FocusDirection.Down,
            )
            FormTextField(
                model, Res.string.vehicle_model, 100,
                focusDirection = FocusDirection.Down,
            )
            // KeyboardType.Number only asks for a numeric keyboard, so the year is still free text
            // and is passed on as a String.
            FormTextField(
                year, Res.string.vehicle_year, 4,
                keyboardType = KeyboardType.Number,
                focusDirection = FocusDirection.Down,
            )
            FormTextField(
                color, Res.string.vehicle_color, 50,
                focusDirection = FocusDirection.Down,
            )
            FormTextField(
                vin, Res.string.vin, 100,
                focusDirection = FocusDirection.Down,
            )
            // The description is the only field with singleLine set to false, so it can wrap and
            // take line breaks.
            FormTextField(
                description, Res.string.description, 2000,
                focusDirection = FocusDirection.Down,
                singleLine = false,
            )
        }
        Button(
            {
                // Reads each field's text at click time and does no validation here, so an
                // untouched empty field is saved as an empty string.
                saveVehicle(
                    VehicleState(
                        plateNumber = plateNumber.text.toString(),
                        plateState = plateState.text.toString(),
                        description = description.text.toString(),
                        make = make.text.toString(),
                        model = model.text.toString(),
                        color = color.text.toString(),
                        vin = vin.text.toString(),
                        year = year.text.toString(),
                    )
                )
            },
            Modifier.fillMaxWidth()
                .padding(horizontal = AppSpacing.horizontal, vertical = 8.dp),
        ) {
            VehicleEditSingletons.rowContentLambda(this)
        }
    }
}

/**
 * Draws a centred 160 by 160 dp image slot with 16 dp padding around it. The picture is cropped to
 * fill the square.
 */
@Composable
fun VehicleImage(
    picture: Picture?,
    navigateToCamera: () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        contentAlignment = Alignment.Center
    ) {
        // The clickable on the picture view and the Surface onClick in the placeholder both call
        // navigateToCamera, so the slot opens the camera whether it shows a picture or the
        // placeholder.
        PictureView(
            picture,
            modifier = Modifier.align(Alignment.Center)
                .size(160.dp, 160.dp)
                .clickable(onClick = navigateToCamera),
            placeholder = {
                Surface(
                    onClick = navigateToCamera,
                    modifier = Modifier.size(160.dp, 160.dp),
                    shape = MaterialTheme.shapes.medium,
                    shadowElevation = 2.dp
                ) {
                    // This inner box fills the 160 dp Surface so the add-photo icon sits in its
                    // centre.
                    Box(
                        contentAlignment = Alignment.Center,
                        modifier = Modifier.fillMaxSize()
                    ) {
                        Icon(
                            imageVector = Icons.Default.AddPhotoAlternate,
                            contentDescription = null,
                            modifier = Modifier.size(28.dp),
                        )
                    }
                }
            },
            contentScale = ContentScale.Crop
        )
    }
}
