/*
 * Runs a CameraServer on a free loopback port that requires a user name and password, with a
 * CameraRepository storing camera settings through PreferenceManager in the fixture's folder.
 * Connecting returns either a connection usable for snapshots or a CameraError carrying the HTTP
 * status. Which camera serves a purpose is a JSON-encoded CameraId stored under that purpose's
 * preference key.
 */
package com.dortano.core.devices

import com.dortano.core.camera.CameraConnected
import com.dortano.core.camera.CameraError
import com.dortano.core.camera.CameraRepository
import com.dortano.core.camera.IPCameraSettings
import com.dortano.core.camera.SnapshotResult
import com.dortano.core.data.LocalDatabaseFixture
import com.dortano.core.model.CameraId
import com.dortano.core.model.CameraPurpose
import com.dortano.core.model.DisabledCameraId
import com.dortano.core.model.IpCameraId
import com.dortano.core.preferences.PreferenceManager
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import stubs.devices.CameraServer

/** IP cameras kept in the device settings, connected and read through the camera stand-in. */
class CameraTest {
    @Test
    fun `a saved camera connects with its credentials and gives a snapshot, wrong ones fail`() = runBlocking {
        CameraServer(0, null, "admin", "secret").use { camera ->
            LocalDatabaseFixture().use { fixture ->
                val preferences = PreferenceManager(File(fixture.folder, "settings.preferences_pb"), fixture.database)
                val repository = CameraRepository(preferences)
                val id = IpCameraId()
                val url = "http://127.0.0.1:${camera.port}/snapshot.jpg"
                repository.add(IPCameraSettings(id, "camera", null, null, null, url, "admin", "secret"))

                // With retries off, a bad connection returns its error at once.
                val connected = assertIs<CameraConnected>(repository.connect(id, retryIfFailed = false))
                val snapshot = assertIs<SnapshotResult.Snapshot>(repository.snapshot(connected))
                // The snapshot starts with FF D8, the JPEG start-of-image marker.
                assertEquals(listOf(0xFF, 0xD8), snapshot.bytes.take(2).map { it.toInt() and 0xFF })

                repository.saveSettings(IPCameraSettings(id, "camera", null, null, null, url, "admin", "wrong"))
                // With the wrong password saved, connecting fails with the server's 401.
                assertEquals(CameraError("Snapshot failed: HTTP 401"), repository.connect(id, retryIfFailed = false))
                // saveSettings replaced the camera with the same id instead of adding a second
                // one.
                assertEquals(listOf("camera"), repository.settings().first().map { it.name })

                // With nothing stored for the purpose, it resolves to the disabled id.
                assertEquals(DisabledCameraId, repository.resolve(CameraPurpose.ScaleCapture))
                preferences.setString(CameraPurpose.ScaleCapture.key, Json.encodeToString(CameraId.serializer(), id))
                assertEquals(id, repository.resolve(CameraPurpose.ScaleCapture))
            }
        }
    }
}
