/*
 * Manual assisted ViewModel factory whose Creator builds one from two Uuids.
 */
package com.dortano.compose.factory

import kotlin.uuid.Uuid

interface ScopedFactory : dev.zacsweers.metrox.viewmodel.ManualViewModelAssistedFactory {
  interface Creator {
    fun create(first: Uuid, second: Uuid): ScopedFactory
  }
}
