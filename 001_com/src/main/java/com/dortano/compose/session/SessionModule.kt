/*
 * Supplies the session store and a file-backed enrolled-user store, along with factory objects
 * that hand them out. SessionStoreProvider always returns the shared DefaultSessionStore.
 * EnrolledUserStoreProvider reads AppConfig from its provider on each invoke and builds a new
 * FileEnrolledUserStore over enrolled_users.json in the configured data directory.
 */
package com.dortano.compose.session

import com.dortano.core.common.AppConfig
import dev.zacsweers.metro.Provider
import java.io.File

/** Session store wiring. */
internal object SessionModule {
    /** Returns the shared [SessionStore]. */
    fun getSessionStore(): SessionStore = DefaultSessionStore

    /** Returns the file-backed [EnrolledUserStore] kept as enrolled_users.json in the app config's directory. */
    fun createStore(appConfig: AppConfig): EnrolledUserStore =
        FileEnrolledUserStore(File(appConfig.dataDirectory().toString(), "enrolled_users.json"))

    /**
     * Singleton factory: create returns the object itself, so every caller shares one instance.
     */
    object SessionStoreProvider : dev.zacsweers.metro.internal.Factory<SessionStore> {
        @JvmStatic
        fun create(): SessionStoreProvider = this

        @JvmStatic
        fun getSessionStore(): SessionStore = SessionModule.getSessionStore()

        override fun invoke(): SessionStore = getSessionStore()
    }

    /** Provides the [EnrolledUserStore] built from the given [AppConfig] provider. */
    internal class EnrolledUserStoreProvider private constructor(
        private val provider: Provider<AppConfig>,
    ) : dev.zacsweers.metro.internal.Factory<EnrolledUserStore> {

        /**
         * Each call builds a separate store that reads the file anew, so the in-memory user lists
         * of two instances can diverge.
         */
        override fun invoke(): EnrolledUserStore = createStore(provider.invoke())

        companion object {
            @JvmStatic
            fun create(provider: Provider<AppConfig>): EnrolledUserStoreProvider =
                EnrolledUserStoreProvider(provider)

            @JvmStatic
            fun createStore(appConfig: AppConfig): EnrolledUserStore =
                SessionModule.createStore(appConfig)
        }
    }
}
