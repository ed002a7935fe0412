package com.dortano.core.data.storage

import com.dortano.core.common.AppConfig
import com.dortano.core.data.images.getImagePath
import kotlinx.io.files.Path

/** Where new photos are written before they are attached. */
object FileStorage {
    fun newPhotoPath(config: AppConfig): Path = config.getImagePath()
}
