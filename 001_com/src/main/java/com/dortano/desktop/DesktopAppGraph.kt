/*
 * Declares the desktop program's Metro dependency graph. The properties are the objects callers
 * fetch directly from the graph, and the provider and binding functions say how everything else is
 * built. Anything marked SingleIn(AppScope) is made once per graph, while the other providers run
 * on every request. The only outside input is the AppConfig given to the factory. Most providers
 * derive a client, a store or a file from that config, and both databases and the settings file
 * sit together in its data directory.
 */
package com.dortano.desktop

import com.dortano.compose.app.AppGraph
import com.dortano.compose.print.PrintQueue
import com.dortano.compose.session.AcsNfcTapSource
import com.dortano.compose.session.CommodityState
import com.dortano.compose.session.AuthService
import com.dortano.compose.session.EnrolledUserStore
import com.dortano.compose.session.EnrollmentAuthService
import com.dortano.compose.session.SessionEvents
import com.dortano.compose.session.SessionManager2
import com.dortano.compose.session.SessionModule
import com.dortano.compose.session.SessionStore
import com.dortano.compose.util.MessageSink
import com.dortano.compose.util.SnackbarMessageQueue
import com.dortano.core.common.AppConfig
import com.dortano.core.data.ChangeRepository
import com.dortano.core.data.LocalSessionStore
import com.dortano.core.data.SubscriptionManager
import com.dortano.core.data.local.AccountDatabase
import com.dortano.core.data.local.DeviceDatabase
import com.dortano.core.preferences.PreferenceManager
import com.dortano.core.print.DocumentPrinter
import dev.zacsweers.metro.AppScope
import dev.zacsweers.metro.Binds
import dev.zacsweers.metro.DependencyGraph
import dev.zacsweers.metro.Provides
import dev.zacsweers.metro.SingleIn
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.functions.Functions
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.realtime.Realtime
import io.github.jan.supabase.storage.Storage
import java.io.File
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.io.files.FileSystem
import kotlinx.io.files.SystemFileSystem

/** The desktop program's app graph, made once in main from the app config. */
@DependencyGraph(AppScope::class)
interface DesktopAppGraph : AppGraph {
    val preferenceManager: PreferenceManager

    val deepLinkHandler: DeepLinkHandler

    val messageSink: MessageSink

    val subscriptionManager: SubscriptionManager

    val localSessionStore: LocalSessionStore

    val changeRepository: ChangeRepository

    val deviceModeState: CommodityState

    val nfcTapSource: AcsNfcTapSource

    val printQueue: PrintQueue

    val accountDatabase: AccountDatabase

    val deviceDatabase: DeviceDatabase

    /**
     * One Supabase client per graph, built from the config's URL and key, with the auth, database,
     * file storage, realtime and functions plugins installed.
     */
    @Provides
    @SingleIn(AppScope::class)
    fun provideSupabase(appConfig: AppConfig): SupabaseClient =
        createSupabaseClient(appConfig.supabaseUrl, appConfig.supabaseKey) {
            install(Auth)
            install(Postgrest)
            install(Storage)
            install(Realtime)
            install(Functions)
        }

    /**
     * Each database has its own file in the data directory; dataFile creates that directory first
     * if it is missing.
     */
    @Provides
    @SingleIn(AppScope::class)
    fun provideAccountDatabase(appConfig: AppConfig): AccountDatabase =
        AccountDatabase.open(dataFile(appConfig, "account.db").path)

    @Provides
    @SingleIn(AppScope::class)
    fun provideDeviceDatabase(appConfig: AppConfig): DeviceDatabase =
        DeviceDatabase.open(dataFile(appConfig, "device.db").path)

    /**
     * The settings file lies beside the databases and the store also gets the account database. It
     * is scoped, so every reader and the core settings binding below share one instance.
     */
    @Provides
    @SingleIn(AppScope::class)
    fun providePreferenceManager(appConfig: AppConfig, database: AccountDatabase): PreferenceManager =
        PreferenceManager(dataFile(appConfig, "settings.preferences_pb"), database)

    /**
     * Scoped so the tap source and the SessionEvents provided from it below are one and the same
     * object.
     */
    @Provides
    @SingleIn(AppScope::class)
    fun provideNfcTapSource(): AcsNfcTapSource = AcsNfcTapSource()

    /**
     * Unscoped, yet it returns the scoped source, so every SessionEvents consumer listens to the
     * single NFC reader.
     */
    @Provides
    fun provideSessionEvents(source: AcsNfcTapSource): SessionEvents = source

    /**
     * A request for SessionManager2 is served by the CommodityState instance.
     */
    @Binds
    val CommodityState.bindSessionManager: SessionManager2

    @Provides
    fun provideAuthService(appConfig: AppConfig): AuthService = EnrollmentAuthService(appConfig)

    /**
     * Unscoped: every request calls SessionModule.getSessionStore again.
     */
    @Provides
    fun provideSessionStore(): SessionStore = SessionModule.getSessionStore()

    @Provides
    @SingleIn(AppScope::class)
    fun provideEnrolledUserStore(appConfig: AppConfig): EnrolledUserStore = SessionModule.createStore(appConfig)

    /**
     * A single scope for app-wide coroutines on Dispatchers.Default. SupervisorJob keeps one
     * failing child from cancelling its siblings.
     */
    @Provides
    @SingleIn(AppScope::class)
    fun provideAppScope(): CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * An injected CoroutineDispatcher is IO, which is separate from the Default dispatcher of the
     * app scope.
     */
    @Provides
    fun provideDispatcher(): CoroutineDispatcher = Dispatchers.IO

    /**
     * The core settings interfaces are served by the print package's DocumentPrinter and the
     * preferences package's PreferenceManager, so both names reach the same implementations.
     */
    @Binds
    val DocumentPrinter.bindDocumentPrinter: com.dortano.core.settings.DocumentPrinter

    @Binds
    val PreferenceManager.bindSettings: com.dortano.core.settings.PreferenceManager

    @Provides
    fun provideFileSystem(): FileSystem = SystemFileSystem

    @Provides
    @SingleIn(AppScope::class)
    fun provideMessageQueue(): SnackbarMessageQueue = SnackbarMessageQueue()

    /**
     * Every MessageSink writes into the one scoped SnackbarMessageQueue.
     */
    @Provides
    fun provideMessageSink(queue: SnackbarMessageQueue): MessageSink = queue

    @DependencyGraph.Factory
    fun interface Factory {
        /**
         * The AppConfig passed here is bound into the graph, and it is the value every
         * config-based provider above receives.
         */
        fun create(@Provides appConfig: AppConfig): DesktopAppGraph
    }
}

/**
 * Creates the data directory when needed and returns the named file inside it; the file itself is
 * not created here.
 */
private fun dataFile(appConfig: AppConfig, name: String): File =
    File(appConfig.dataDirectory().toString()).apply { mkdirs() }.resolve(name)
