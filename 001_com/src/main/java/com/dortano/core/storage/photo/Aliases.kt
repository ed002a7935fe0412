/*
 * Lets photo storage code name the picture repository PhotoStore.
 */
package com.dortano.core.storage.photo

typealias PhotoStore = com.dortano.core.data.PictureRepository
