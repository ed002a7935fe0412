package com.dortano.compose.screens.settings

import com.dortano.compose.session.CommodityState
import com.dortano.compose.session.EnrolledUserStore
import com.dortano.compose.session.SessionManager2
import com.dortano.compose.session.SessionModule
import com.dortano.core.common.AppConfig
import dev.zacsweers.metro.AppScope
import dev.zacsweers.metro.BindingContainer
import dev.zacsweers.metro.ContributesTo
import dev.zacsweers.metro.Provides
import dev.zacsweers.metro.SingleIn

/** What the desktop app graph gives the settings view models for the test graphs: the device's session settings and users. */
@BindingContainer
@ContributesTo(AppScope::class)
object SettingsTestBindings {
    @Provides
    fun sessionManager(state: CommodityState): SessionManager2 = state

    @Provides @SingleIn(AppScope::class)
    fun enrolledUsers(config: AppConfig): EnrolledUserStore = SessionModule.createStore(config)
}
