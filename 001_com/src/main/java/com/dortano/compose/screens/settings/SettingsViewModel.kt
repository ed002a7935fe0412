package com.dortano.compose.screens.settings

import androidx.lifecycle.ViewModel
import com.dortano.compose.app.SessionScope
import com.dortano.compose.session.SessionManager2
import com.dortano.core.camera.CameraRepository
import com.dortano.core.preferences.PreferenceManager
import com.dortano.core.print.PrintRepository
import com.dortano.core.print.model.PrintJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.scan
import dev.zacsweers.metro.ContributesIntoMap
import dev.zacsweers.metro.Inject
import dev.zacsweers.metrox.viewmodel.ViewModelKey

/**
 * Collecting jobs first yields an empty list, then one longer list per emitted job, with
 * duplicates kept. Each collector of jobs builds its own list from a fresh upstream collection.
 */
@Inject
@ViewModelKey(SettingsViewModel::class)
@ContributesIntoMap(SessionScope::class)
class SettingsViewModel(
    printRepository: PrintRepository,
    cameraRepository: CameraRepository,
    val encodedKeyStore: PreferenceManager,
    val sessionManager: SessionManager2,
) : ViewModel() {

    /** Print jobs, accumulated as the repository emits them. */
    val jobs: Flow<List<PrintJob>> = printRepository.jobs()
        .scan(emptyList<PrintJob>()) { acc, job -> acc + job }

    /**
     * Camera settings from the injected camera repository, re-keyed by the
     * JSON encoding of their [CameraId] keys.
     */
    val settings: Flow<Map<String?, String>> =
        EncodedKeysFlow(cameraRepository.cameraSettings())
}
