/*
 * Declares the app-wide dependency graph. Besides the core services and repositories listed below,
 * it inherits session-graph creation from SessionGraph.SessionGraphSource and the session members
 * from SessionProvider, so a single AppGraph reference reaches all of them.
 */
package com.dortano.compose.app

import com.dortano.compose.graph.FeatureGraph
import com.dortano.compose.navigation.Navigator
import com.dortano.compose.util.Formatter
import com.dortano.core.component.CoreComponent
import com.dortano.core.data.AccountRepository
import com.dortano.core.data.DataSource
import com.dortano.core.data.UserRepository
import io.github.jan.supabase.SupabaseClient

/**
 * App-wide dependency graph; also creates the per-session graphs.
 */
interface AppGraph : SessionGraph.SessionGraphSource, SessionProvider {

    val coreComponent: CoreComponent

    val navigator: Navigator

    val formatter: Formatter

    val featureGraph: FeatureGraph

    val supabase: SupabaseClient

    val accountRepository: AccountRepository

    val userRepository: UserRepository

    val dataSource: DataSource
}
