package com.dortano.compose.app

import androidx.lifecycle.ViewModel
import com.dortano.compose.AccountViewModel
import com.dortano.compose.factory.ProviderFactory
import com.dortano.compose.screens.scale.ScaleViewModel
import com.dortano.core.model.AccountId
import com.dortano.core.model.UserId
import dev.zacsweers.metro.Binds
import dev.zacsweers.metro.GraphExtension
import dev.zacsweers.metro.IntoMap
import dev.zacsweers.metro.Provides
import dev.zacsweers.metro.SingleIn
import dev.zacsweers.metrox.viewmodel.ManualViewModelAssistedFactory
import dev.zacsweers.metrox.viewmodel.MetroViewModelFactory
import dev.zacsweers.metrox.viewmodel.ViewModelAssistedFactory
import dev.zacsweers.metrox.viewmodel.ViewModelGraph
import dev.zacsweers.metrox.viewmodel.ViewModelKey
import kotlin.reflect.KClass

/** Scope of the graph made per signed-in (account, user) pair. */
abstract class SessionScope private constructor()

/**
 * The per-session graph: binds the signed-in [AccountId] and [UserId] for the view models, which
 * the screens get through [source] (provided as metrox-viewmodel's LocalMetroViewModelFactory).
 */
@GraphExtension(SessionScope::class)
interface SessionGraph : ViewModelGraph {
    val source: MetroViewModelFactory get() = metroViewModelFactory

    @Binds
    @IntoMap
    @ViewModelKey
    val AccountViewModel.bindAccountViewModel: ViewModel

    @Binds
    @IntoMap
    @ViewModelKey
    val ScaleViewModel.bindScaleViewModel: ViewModel

    @Provides
    @SingleIn(SessionScope::class)
    fun provideViewModelFactory(
        viewModelProviders: Map<KClass<out ViewModel>, () -> ViewModel>,
        assistedFactoryProviders: Map<KClass<out ViewModel>, () -> ViewModelAssistedFactory>,
        manualAssistedFactoryProviders: Map<KClass<out ManualViewModelAssistedFactory>, () -> ManualViewModelAssistedFactory>,
    ): MetroViewModelFactory =
        ProviderFactory.Provider.createProviderFactory(viewModelProviders, assistedFactoryProviders, manualAssistedFactoryProviders)

    @GraphExtension.Factory
    interface SessionGraphSource {
        fun createSessionGraph(@Provides accountId: AccountId, @Provides userId: UserId): SessionGraph
    }
}
