/*
 * Holds the state of a camera reached through snapshots: the current connection, the latest
 * preview bytes and the capture logic. refresh fills snapshotData for the preview. capture writes
 * a picture to the file store under the given key and returns null on success. Fetching and
 * storing run on the given dispatcher.
 */
package com.dortano.compose.components.camera

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import com.dortano.core.storage.FileStore
import com.dortano.core.camera.CameraConnection
import com.dortano.core.camera.CameraConnectionError
import com.dortano.core.camera.SnapshotResult
import com.dortano.core.model.FileKey
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

class SnapshotCameraState(
	private val fileCache: FileStore,
	private val mutableConnectionState: MutableState<CameraConnection>,
	private val snapshotFetcher: suspend (CameraConnection) -> SnapshotResult,
	private val dispatcher: CoroutineDispatcher
): CameraState {

	val snapshotData = mutableStateOf<ByteArray?>(null)

	val connectionState: State<CameraConnection>
		get() = mutableConnectionState

	var remoteCapture: (suspend (FileKey) -> Boolean)? = null
		private set

	/** Fetches a new snapshot for the preview; a failed fetch keeps the last one. */
	suspend fun refresh() = withContext(dispatcher) {
		snapshotBytes(snapshotFetcher(connectionState.value))?.let { snapshotData.value = it }
	}

	override val capturing = MutableStateFlow(false)

	override fun resetCamera() {
		snapshotData.value = null
	}

	override suspend fun capture(imageId: FileKey): CaptureResponse? {
		// capturing is set before storing and cleared in finally, so it drops back to false even
		// when storing throws.
		capturing.value = true
		try {
			return store(imageId)
		} finally {
			capturing.value = false
		}
	}

	private suspend fun store(imageId: FileKey): CaptureResponse? = withContext(dispatcher) {
		val fn = remoteCapture
		if (fn != null) {
			val result = fn(imageId)
			if (result) {
				null
			} else {
				CaptureFailure("Failed to get snapshot")
			}
		} else {
			// The preview bytes already held are preferred, so calling resetCamera beforehand
			// forces a fresh fetch here.
			val bitmap = snapshotData.value ?: snapshotBytes(snapshotFetcher(connectionState.value))
			if (bitmap != null) {
				val outputFile = fileCache.fileFor(imageId)
				outputFile.parentFile?.mkdirs()
				outputFile.writeBytes(bitmap)
				null
			} else {
				// A failed fetch also marks the connection as errored, so RemoteCameraPreview
				// switches to the error content.
				CameraConnectionError("Failed to get snapshot").also {
					mutableConnectionState.value = it
				}
				CaptureFailure("Failed to get snapshot")
			}
		}
	}
}
