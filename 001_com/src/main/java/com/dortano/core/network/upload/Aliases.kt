/*
 * Lets the upload code refer to the data layer's PictureRepository as PictureUploader.
 */
package com.dortano.core.network.upload

typealias PictureUploader = com.dortano.core.data.PictureRepository
