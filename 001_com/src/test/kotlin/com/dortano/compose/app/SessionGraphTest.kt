/*
 * Checks that a session graph hands out the signed-in user's AccountViewModel and that this view
 * model picks a location. SessionTestGraph gets the database, a client with no plugins, and
 * preferences from its Factory. createSessionGraph scopes it to the fixture's account and owner.
 * The view model comes from session.source.create and is passed through fixture.cleared.
 */
package com.dortano.compose.app

import androidx.lifecycle.viewmodel.CreationExtras
import com.dortano.compose.AccountViewModel
import com.dortano.core.data.LocalDatabaseFixture
import com.dortano.core.data.local.AccountDatabase
import com.dortano.core.model.LocationId
import com.dortano.core.model.Permission
import com.dortano.core.preferences.PreferenceManager
import dev.zacsweers.metro.AppScope
import dev.zacsweers.metro.DependencyGraph
import dev.zacsweers.metro.Provides
import dev.zacsweers.metro.createGraphFactory
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.createSupabaseClient
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.runBlocking

@DependencyGraph(AppScope::class)
interface SessionTestGraph : SessionGraph.SessionGraphSource {
    @DependencyGraph.Factory
    fun interface Factory {
        fun create(
            @Provides database: AccountDatabase,
            @Provides client: SupabaseClient,
            @Provides preferences: PreferenceManager,
        ): SessionTestGraph
    }
}

class SessionGraphTest {
    @Test
    fun sessionGraphGivesTheSignedInUsersAccountViewModel() = runBlocking {
        LocalDatabaseFixture().use { fixture ->
            val owner = fixture.user("owner", "admin")
            // location returns the new location's id as a string, parsed into a Uuid for the final
            // comparison.
            val yard = fixture.location("Main yard")
            // The preferences file sits in the fixture's folder and is backed by the same
            // database.
            val preferences = PreferenceManager(File(fixture.folder, "settings.preferences_pb"), fixture.database)
            val graph = createGraphFactory<SessionTestGraph.Factory>()
                .create(fixture.database, createSupabaseClient("http://127.0.0.1:9", "anon") {}, preferences)

            // The session is built for the owner, who is expected to hold EDIT_ACCOUNT below.
            val session = graph.createSessionGraph(fixture.accountId, owner)
            val account = fixture.cleared(session.source.create(AccountViewModel::class, CreationExtras.Empty))

            // summary is null until loaded, so filterNotNull().first() waits for the first loaded
            // summary.
            assertTrue(account.summary.filterNotNull().first().hasPermission(Permission.EDIT_ACCOUNT))
            // With nothing chosen yet, the account's first location becomes the selected one.
            account.ensureLocationSelected(account.locations.first { it.isNotEmpty() })
            // The stored selection must equal the id of the yard created above.
            assertEquals(LocationId(kotlin.uuid.Uuid.parse(yard)), preferences.getSelectedLocation().first())
        }
    }
}
