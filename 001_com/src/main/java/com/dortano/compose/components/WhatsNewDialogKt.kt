/*
 * Shows a one-time "what's new" dialog with release notes for the versions after the last one the
 * user saw, up to the running one. WhatsNewDialog reads the saved version name from
 * PreferenceManager and compares it with LocalAppVersion. It then asks getNewReleaseNotes for the
 * matching releaseNotes entries, newest first, joins them into one markdown text and shows it in
 * an AlertDialog.
 */
package com.dortano.compose.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.whats_new_title
import com.dortano.core.preferences.PreferenceManager
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

@Composable
internal fun WhatsNewDialog(
    preferenceManager: PreferenceManager,
) {
    val currentVersion = LocalAppVersion.current
    val savedVersionFlow = remember(preferenceManager) {
        preferenceManager.observeVersionName().map { VersionName(it) }
    }
    // Returns with nothing shown until the flow first emits; inside the wrapper, a null value
    // means no version was ever saved.
    val savedVersion = savedVersionFlow.collectAsState(null).value ?: return

    val currentVersionName = AppVersion.parse(currentVersion) ?: return

    if (savedVersion.value == currentVersion) return

    val savedVersionName = savedVersion.value?.let(AppVersion::parse)
    // A downgrade shows nothing and saves nothing.
    if (savedVersionName != null && currentVersionName < savedVersionName) return

    val newNotes = remember(savedVersion, currentVersion) {
        getNewReleaseNotes(releaseNotes, savedVersion.value, currentVersion)
    }

    // With no notes to show, the current version is stored silently so the check ends early next
    // time.
    if (newNotes.isEmpty()) {
        LaunchedEffect(currentVersion) {
            preferenceManager.saveSeenVersion(currentVersion)
        }
        return
    }

    val scope = rememberCoroutineScope()
    // Keyed on currentVersion so a new version gets fresh visibility state.
    val visibilityState = remember(currentVersion) { mutableStateOf(true) }
    var visible by visibilityState
    if (!visible) return

    val notes = newNotes.map { (version, content) ->
        val title = stringResource(Res.string.whats_new_title, version)
        "###### $title\n\n$content"
    }.joinToString(separator = "\n\n")

    // Dismissing only hides the dialog here and does not save the version, so it can show again on
    // a later composition; only OK stores it.
    AlertDialog(
        onDismissRequest = { visible = false },
        confirmButton = {
            TextButton(
                onClick = {
                    visible = false
                    scope.launch {
                        preferenceManager.saveSeenVersion(currentVersion)
                    }
                },
                content = { Text("OK") }
            )
        },
        text = {
            SpacedColumn {
                com.mikepenz.markdown.m3.Markdown(
                    notes,
                    modifier = Modifier.padding(16.dp),
                )
            }
        }
    )
}

// Notes newer than the last seen version up to the current one, newest first.
fun getNewReleaseNotes(
    allNotes: Map<String, String>,
    lastSeenVersion: String?,
    currentVersion: String,
): List<Pair<String, String>> {
    // An unparseable current version yields no notes.
    val currentParsed = AppVersion.parse(currentVersion) ?: return emptyList()
    val lastSeenParsed = lastSeenVersion?.let(AppVersion::parse)
    return allNotes
        .mapNotNull { (versionString, content) ->
            val version = AppVersion.parse(versionString) ?: return@mapNotNull null
            Triple(version, versionString, content)
        }
        .filter { (version, _, _) ->
            if (lastSeenParsed == null) {
                // With no saved version, only the current version's notes count: keys 1.0, 1.1 and
                // 1.2 with current 1.2 give [1.2].
                version == currentParsed
            } else {
                // Saved 1.0 and current 1.2 keep 1.1 and 1.2, which are then sorted as 1.2, 1.1.
                version > lastSeenParsed && version <= currentParsed
            }
        }
        .sortedByDescending { it.first }
        .map { (_, versionString, content) -> versionString to content }
}
