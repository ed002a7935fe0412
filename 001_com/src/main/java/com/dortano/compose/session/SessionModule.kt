package com.dortano.compose.session

import com.dortano.core.common.AppConfig
import dev.a.a.a_2
import dev.a.a.a.e_2
import java.io.File

/** Session store wiring. */
internal object SessionModule {
    /** Returns the shared [SessionStore]. */
    fun getSessionStore(): SessionStore = DefaultSessionStore

    /** Returns the file-backed [EnrolledUserStore] kept as enrolled_users.json in the app config's directory. */
    fun createStore(appConfig: AppConfig): EnrolledUserStore =
        FileEnrolledUserStore(File(appConfig.dataDirectory().toString(), "enrolled_users.json"))

    /**
     * create() returns this object, so every provider hands out the same DefaultSessionStore.
     */
    object SessionStoreProvider : e_2<SessionStore> {
        @JvmStatic
        fun create(): SessionStoreProvider = this

        @JvmStatic
        fun getSessionStore(): SessionStore = SessionModule.getSessionStore()

        override fun invoke(): SessionStore = getSessionStore()
    }

    /** Provides the [EnrolledUserStore] built from the given [AppConfig] provider. */
    internal class EnrolledUserStoreProvider private constructor(
        private val provider: a_2<AppConfig>,
    ) : e_2<EnrolledUserStore> {

        /**
         * Each invoke reads the AppConfig provider again and builds a new store, which re-reads
         * the file.
         */
        override fun invoke(): EnrolledUserStore = createStore(provider.invoke())

        companion object {
            @JvmStatic
            fun create(provider: a_2<AppConfig>): EnrolledUserStoreProvider =
                EnrolledUserStoreProvider(provider)

            // Delegates so the file name and location are defined only in
            // SessionModule.createStore.
            @JvmStatic
            fun createStore(appConfig: AppConfig): EnrolledUserStore =
                SessionModule.createStore(appConfig)
        }
    }
}
