package com.dortano.compose.factory

import androidx.lifecycle.ViewModel
import dev.a.a.a.e
import dev.a.b.a.c
import kotlin.reflect.KClass

class ProviderFactory(
  viewModelProviders: Map<KClass<out ViewModel>, () -> ViewModel>,
  assistedFactoryProviders: Map<KClass<out ViewModel>, () -> c>,
  manualAssistedFactoryProviders: Map<KClass<out Any>, () -> Any>,
) : dev.a.b.a.a() {
  /**
   * The maps are kept by reference as passed in, not copied.
   */
  private val viewModelProviders: Map<KClass<out ViewModel>, () -> ViewModel> = viewModelProviders
  private val assistedFactoryProviders: Map<KClass<out ViewModel>, () -> c> = assistedFactoryProviders
  private val manualAssistedFactoryProviders: Map<KClass<out Any>, () -> Any> = manualAssistedFactoryProviders

  override fun a(): Map<KClass<out ViewModel>, () -> ViewModel> = viewModelProviders

  override fun b(): Map<KClass<out ViewModel>, () -> c> = assistedFactoryProviders

  /**
   * Keys here may be any class, not only ViewModel subclasses.
   */
  override fun c(): Map<KClass<out Any>, () -> Any> = manualAssistedFactoryProviders

  /**
   * The constructor is private, so instances come only from createHolder.
   */
  class Provider private constructor(
    private val viewModelProvider: dev.a.a.a_2<Map<KClass<out ViewModel>, () -> ViewModel>>,
    private val assistedProvider: dev.a.a.a_2<Map<KClass<out ViewModel>, () -> c>>,
    private val manualProvider: dev.a.a.a_2<Map<KClass<out Any>, () -> Any>>,
  ): e<ProviderFactory> {
    /**
     * Resolves all three providers on every call, so each invocation builds a separate
     * ProviderFactory; nothing is cached here.
     */
    override fun invoke(): ProviderFactory {
      return createProviderFactory(
        viewModelProviders = viewModelProvider.invoke(),
        assistedFactoryProviders = assistedProvider.invoke(),
        manualAssistedFactoryProviders = manualProvider.invoke(),
      )
    }

    companion object {
      @JvmStatic
      fun createHolder(
        viewModelProvider: dev.a.a.a_2<Map<KClass<out ViewModel>, () -> ViewModel>>,
        assistedFactoryProviders: dev.a.a.a_2<Map<KClass<out ViewModel>, () -> c>>,
        manualFactoryProviders: dev.a.a.a_2<Map<KClass<out Any>, () -> Any>>,
      ): Provider {
        // Parameter names differ from property names: assistedFactoryProviders goes to
        // assistedProvider and manualFactoryProviders to manualProvider.
        return Provider(
          viewModelProvider = viewModelProvider,
          assistedProvider = assistedFactoryProviders,
          manualProvider = manualFactoryProviders,
        )
      }

      @JvmStatic
      fun createProviderFactory(
        viewModelProviders: Map<KClass<out ViewModel>, () -> ViewModel>,
        assistedFactoryProviders: Map<KClass<out ViewModel>, () -> c>,
        manualAssistedFactoryProviders: Map<KClass<out Any>, () -> Any>,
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
