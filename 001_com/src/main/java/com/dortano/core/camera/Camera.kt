package com.dortano.core.camera

import dev.zacsweers.metro.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem

/** The pictures a camera took on this device. */
@Inject
class Camera {
    /** Deletes a captured image that is no longer needed. */
    suspend fun removeImage(path: Path) = withContext(Dispatchers.IO) {
        SystemFileSystem.delete(path, mustExist = false)
    }
}
