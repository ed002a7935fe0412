/*
 * Checks WhatsNewDialog against preferences backed by a local database. The last seen version is
 * saved as 2.4.15 while LocalAppVersion says 2.4.16, so the 2.4.16 notes must show. Pressing OK
 * must store 2.4.16. Raising start makes key build the dialog anew, as on a new start, and it must
 * stay hidden.
 */
package com.dortano.compose.components

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.dortano.core.data.LocalDatabaseFixture
import com.dortano.core.preferences.PreferenceManager
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

@OptIn(ExperimentalTestApi::class)
class WhatsNewDialogTest {
    @Test
    fun `a new version's notes show once, and not on the next start`() = LocalDatabaseFixture().use { fixture ->
        val preferences = PreferenceManager(File(fixture.folder, "settings.preferences_pb"), fixture.database)
        // An earlier seen version is saved first so that 2.4.16 counts as new.
        runBlocking { preferences.saveSeenVersion("2.4.15") }
        runComposeUiTest {
            var start by mutableStateOf(1)
            setContent {
                // Changing start throws away all state remembered under this key and composes the
                // dialog again.
                key(start) {
                    CompositionLocalProvider(LocalAppVersion provides "2.4.16") { WhatsNewDialog(preferences) }
                }
            }
            onNodeWithText("What's new in version 2.4.16", substring = true).assertExists()
            // Only the current version's notes show, not those of the version already seen.
            onNodeWithText("What's new in version 2.4.15", substring = true).assertDoesNotExist()
            onNodeWithText("OK").performClick()
            // Pressing OK writes the version asynchronously, so the stored name is polled until it
            // reads 2.4.16.
            waitUntil(timeoutMillis = 10_000) { runBlocking { preferences.observeVersionName().first() } == "2.4.16" }
            onNodeWithText("What's new", substring = true).assertDoesNotExist()

            start = 2
            waitForIdle()
            onNodeWithText("What's new", substring = true).assertDoesNotExist()
            // The second start leaves the stored version unchanged.
            assertEquals("2.4.16", runBlocking { preferences.observeVersionName().first() })
        }
    }
}
