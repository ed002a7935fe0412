/*
 * Gives the signature package the picture store under the name SignatureSaver.
 */
package com.dortano.core.domain.signature

typealias SignatureSaver = com.dortano.core.data.PictureRepository
