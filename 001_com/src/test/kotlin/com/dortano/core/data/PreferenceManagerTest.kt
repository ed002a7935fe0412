/*
 * Checks on a real database that the selected location falls back to a stored location when no
 * location or an unknown one is saved, and that its read calls agree.
 */
package com.dortano.core.data

import com.dortano.core.model.LocationId
import com.dortano.core.preferences.PreferenceManager
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

class PreferenceManagerTest {
    @Test
    fun `the selected location falls back to the first location while none valid is stored`() = runBlocking<Unit> {
        LocalDatabaseFixture().use { fixture ->
            val preferences = PreferenceManager(File(fixture.folder, "settings.preferences_pb"), fixture.database)
            // No location exists yet, so there is nothing to fall back to.
            assertNull(preferences.getSelectedLocation().first())

            val yard = LocationId(Uuid.parse(fixture.location("B yard")))
            val annex = LocationId(Uuid.parse(fixture.location("Annex")))
            // Annex is expected even though it was added after B yard: it comes first by name.
            assertEquals(annex, preferences.getSelectedLocation().first())

            preferences.setSelectedLocation(yard)
            assertEquals(yard, preferences.locationFlow().first())

            // A fresh id matches no stored location, so reads fall back again.
            preferences.setSelectedLocation(LocationId())
            assertEquals(annex, preferences.selectedLocation().first())
            assertEquals(preferences.deviceId(), preferences.currentDeviceId())
        }
    }
}
