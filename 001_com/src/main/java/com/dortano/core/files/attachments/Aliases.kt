/*
 * Lets code name PictureRepository as AttachmentStore.
 */
package com.dortano.core.files.attachments

typealias AttachmentStore = com.dortano.core.data.PictureRepository
