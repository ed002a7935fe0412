package com.dortano.compose.components.camera

import com.dortano.core.camera.SnapshotResult

/** Why a capture did not store its picture; a capture that stored it answers null. */
sealed interface CaptureResponse

data class CaptureFailure(val message: String) : CaptureResponse

/** The image of a snapshot, or null when fetching it failed. */
fun snapshotBytes(result: SnapshotResult): ByteArray? = (result as? SnapshotResult.Snapshot)?.bytes
