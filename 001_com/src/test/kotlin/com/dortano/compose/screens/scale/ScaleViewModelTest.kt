/*
 * Tests reading a weight through ScaleViewModel against a local ScaleServer that answers each
 * request with a fixed reading. A helper builds the view model over a fresh database fixture,
 * optionally writing the scale host and port into preferences first. It then waits for the scale
 * to report ready, runs the test body and cancels the view model's scope. One test drives a
 * ScaleReadController to completion and checks the weight it delivered and the single connection
 * message. The other checks that with no scale set up the event flow ends and one error message is
 * queued.
 */
package com.dortano.compose.screens.scale

import androidx.lifecycle.viewModelScope
import com.dortano.compose.components.ScaleReadController
import com.dortano.compose.components.ScaleReadSource
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.scale_connected
import com.dortano.compose.util.SnackbarMessageData
import com.dortano.compose.util.SnackbarMessageQueue
import com.dortano.core.camera.CameraRepository
import com.dortano.core.data.LocalDatabaseFixture
import com.dortano.core.data.scale.ScaleEventSource
import com.dortano.core.preferences.PreferenceManager
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import stubs.devices.ScaleServer

/** Scale reads as the item editor makes them: the scale of the scale settings, read through [ScaleViewModel]. */
class ScaleViewModelTest {
    /** A view model made after the scale settings name the stand-in on [port] (none when null). */
    private fun withScaleViewModel(port: Int?, block: suspend (ScaleViewModel, SnackbarMessageQueue) -> Unit) = runBlocking {
        LocalDatabaseFixture().use { base ->
            val preferences = PreferenceManager(File(base.folder, "settings.preferences_pb"), base.database)
            // The keys are written before the view model is constructed, so it starts with the
            // scale configured; a null port leaves both keys unset, which the second test relies
            // on.
            if (port != null) {
                preferences.putString("scale_hostname", "127.0.0.1")
                preferences.putInt("scale_port", port)
            }
            val messages = SnackbarMessageQueue()
            val viewModel = ScaleViewModel(CameraRepository(preferences), preferences, ScaleEventSource(), messages)
            try {
                withTimeout(15_000) {
                    // Readiness is awaited only for a configured scale; the 15 second timeout
                    // covers this wait and the whole test body.
                    if (port != null) viewModel.scaleReadyState.first { it }
                    block(viewModel, messages)
                }
            } finally {
                // No owner clears this view model, so its scope is cancelled here, before use
                // closes the database fixture.
                viewModel.viewModelScope.cancel()
            }
        }
    }

    @Test
    fun `the steady weight goes to the field whose read button was pressed, the connection announced once`() =
        ScaleServer(0) { "870" }.use { scale ->
            withScaleViewModel(scale.port) { viewModel, messages ->
                val weights = mutableListOf<Pair<ScaleReadSource, String>>()
                // The controller gets the view model's event flow, a readiness check and a field
                // selector that always answers TareSection; each weight it delivers is appended as
                // a field and value pair.
                val reader = ScaleReadController(
                    CoroutineScope(Dispatchers.Default), viewModel::observeScaleEvents, { viewModel.scaleReadyState.value },
                    { ScaleReadSource.TareSection }, { field, weight -> weights += field to weight },
                )
                reader.start(ScaleReadSource.TareSection, ScaleReadSource.TareSection)
                // The controller's state returns to null once the read is over, so polling every
                // 50 ms waits for the steady reading to be delivered.
                while (reader.state != null) delay(50)
                assertEquals(listOf(ScaleReadSource.TareSection to "870"), weights)
                // Exactly one queued message, the connected resource, shows the connection was
                // announced once and no error was posted.
                assertEquals(listOf(SnackbarMessageData.Resource(Res.string.scale_connected)), messages.messages.value.map { it.data })
            }
        }

    @Test
    fun `without a scale set up a read ends in an error message`() = withScaleViewModel(null) { viewModel, messages ->
        assertFalse(viewModel.scaleReadyState.value)
        // With no scale configured the event flow completes by itself, so toList returns rather
        // than waiting for readings.
        viewModel.observeScaleEvents().toList()
        assertEquals(SnackbarMessageData.Text("Scale error: No scale is set up"), messages.messages.value.single().data)
    }
}
