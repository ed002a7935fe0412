package com.dortano.core.domain.picture

// The vehicle screen names the picture store (com.dortano.core.data.PictureRepository) by these names.
typealias PictureRepository = com.dortano.core.data.PictureRepository
typealias PictureUploader2 = com.dortano.core.data.PictureRepository
