/*
 * Supplies a MetroViewModelFactory with three provider maps keyed by class: plain ViewModel
 * constructors, assisted factories per ViewModel class, and manual assisted factories per factory
 * interface. The class stores nothing of its own, and the overrides only republish the constructor
 * arguments for the base class. The nested Provider is a Metro Factory that holds lazy Providers
 * of those maps. It is built through createHolder and reads the maps when invoked.
 */
package com.dortano.compose.factory

import androidx.lifecycle.ViewModel
import dev.zacsweers.metrox.viewmodel.ManualViewModelAssistedFactory
import dev.zacsweers.metrox.viewmodel.ViewModelAssistedFactory
import kotlin.reflect.KClass

class ProviderFactory(
  viewModelProviders: Map<KClass<out ViewModel>, () -> ViewModel>,
  assistedFactoryProviders: Map<KClass<out ViewModel>, () -> ViewModelAssistedFactory>,
  manualAssistedFactoryProviders: Map<KClass<out ManualViewModelAssistedFactory>, () -> ManualViewModelAssistedFactory>,
) : dev.zacsweers.metrox.viewmodel.MetroViewModelFactory() {
  /**
   * Each override returns the map passed in unchanged, without copying or filtering it.
   */
  override val viewModelProviders: Map<KClass<out ViewModel>, () -> ViewModel> = viewModelProviders
  override val assistedFactoryProviders: Map<KClass<out ViewModel>, () -> ViewModelAssistedFactory> = assistedFactoryProviders
  override val manualAssistedFactoryProviders: Map<KClass<out ManualViewModelAssistedFactory>, () -> ManualViewModelAssistedFactory> = manualAssistedFactoryProviders

  /**
   * The constructor is private, so createHolder is the only way to build one.
   */
  class Provider private constructor(
    private val viewModelProvider: dev.zacsweers.metro.Provider<Map<KClass<out ViewModel>, () -> ViewModel>>,
    private val assistedProvider: dev.zacsweers.metro.Provider<Map<KClass<out ViewModel>, () -> ViewModelAssistedFactory>>,
    private val manualProvider: dev.zacsweers.metro.Provider<Map<KClass<out ManualViewModelAssistedFactory>, () -> ManualViewModelAssistedFactory>>,
  ): dev.zacsweers.metro.internal.Factory<ProviderFactory> {
    /**
     * All three Providers are read again on every call, and a new ProviderFactory is returned each
     * time with no caching.
     */
    override fun invoke(): ProviderFactory {
      return createProviderFactory(
        viewModelProviders = viewModelProvider.invoke(),
        assistedFactoryProviders = assistedProvider.invoke(),
        manualAssistedFactoryProviders = manualProvider.invoke(),
      )
    }

    companion object {
      /**
       * JvmStatic exposes these as static methods to Java callers.
       */
      @JvmStatic
      fun createHolder(
        viewModelProvider: dev.zacsweers.metro.Provider<Map<KClass<out ViewModel>, () -> ViewModel>>,
        assistedFactoryProviders: dev.zacsweers.metro.Provider<Map<KClass<out ViewModel>, () -> ViewModelAssistedFactory>>,
        manualFactoryProviders: dev.zacsweers.metro.Provider<Map<KClass<out ManualViewModelAssistedFactory>, () -> ManualViewModelAssistedFactory>>,
      ): Provider {
        return Provider(
          viewModelProvider = viewModelProvider,
          assistedProvider = assistedFactoryProviders,
          manualProvider = manualFactoryProviders,
        )
      }

      /**
       * Builds a factory from already resolved maps; invoke uses it after reading each Provider.
       */
      @JvmStatic
      fun createProviderFactory(
        viewModelProviders: Map<KClass<out ViewModel>, () -> ViewModel>,
        assistedFactoryProviders: Map<KClass<out ViewModel>, () -> ViewModelAssistedFactory>,
        manualAssistedFactoryProviders: Map<KClass<out ManualViewModelAssistedFactory>, () -> ManualViewModelAssistedFactory>,
      ): ProviderFactory {
        return ProviderFactory(
          viewModelProviders = viewModelProviders,
          assistedFactoryProviders = assistedFactoryProviders,
          manualAssistedFactoryProviders = manualAssistedFactoryProviders,
        )
      }

    }
  }

}
