/*
 * Starts the Scrap Golem desktop app: it sets up the native library path, picks a build target and
 * per-target directories, configures logging and error reporting, builds the dependency graph, and
 * then opens one Compose window. Startup runs in a fixed order. Native paths are set before any
 * graph code runs. The single-instance check comes before the graph is created. The databases are
 * opened and the window preferences are read inside runBlocking before application starts.
 * ApplicationContent owns the update state, and it passes that state as MutableState objects to
 * Content, which shows the update dialog and writes window size and placement back to the same
 * preference keys that main reads.
 */
package com.dortano.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.dortano.compose.components.LocalUpdateReminder
import com.dortano.compose.components.PendingUpdate
import com.dortano.compose.components.UpdateReminder
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberDialogState
import androidx.compose.ui.window.rememberWindowState
import androidx.room3.useWriterConnection

import coil3.ComponentRegistry
import coil3.ImageLoader
import coil3.PlatformContext
import coil3.Uri
import coil3.compose.setSingletonImageLoaderFactory
import coil3.network.ktor3.KtorNetworkFetcherFactory
import co.touchlab.kermit.Logger
import ca.gosyer.appdirs.AppDirs

import com.dortano.compose.components.LocalAppVersion
import com.dortano.compose.features.SessionState
import com.dortano.compose.features.configureLogging
import com.dortano.compose.features.setupSentry
import com.dortano.compose.session.SessionObservers
import com.dortano.compose.session.readDeviceMode
import com.dortano.compose.session.ui.SessionRoot
import com.dortano.compose.subscriptions.SessionNetworkWork
import com.dortano.compose.util.PictureFetcherFactory
import com.dortano.core.common.AppConfig
import com.dortano.compose.theme.ThemedApp
import com.dortano.compose.util.LocalWindow
import com.dortano.compose.util.LocalAppConfig
import com.dortano.core.common.AppTarget
import com.dortano.core.model.AccountId
import com.dortano.core.model.Picture
import com.dortano.core.model.UserId
import com.dortano.core.preferences.PreferenceManager
import com.dortano.core.print.PrintSettings
import dev.zacsweers.metro.createGraphFactory
import com.seanproctor.potassium.updater.GenericProvider
import com.seanproctor.potassium.updater.PotassiumUpdater
import com.seanproctor.potassium.updater.UpdateInfo

import java.awt.AWTEvent
import java.awt.Dimension
import java.awt.Toolkit
import java.io.File
import java.net.InetAddress
import java.util.Properties
import java.util.concurrent.CancellationException

import kotlin.concurrent.thread
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.io.files.Path

fun main(args: Array<String>) {
    // Replaces the JVM-wide default handler, so this handler covers uncaught errors on every
    // thread that has no handler of its own, including the preload thread below.
    Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
        // Filter out CancellationException, which is normal during coroutine cancellation
        if (throwable is CancellationException) {
            return@setDefaultUncaughtExceptionHandler
        }
        // Anything other than a cancellation is written to stderr along with the thread name, then
        // flushed so the output is not lost if the process dies.
        System.err.println("Uncaught exception on thread \"${thread.name}\"")
        throwable.printStackTrace()
        System.err.flush()
    }

    // Must run before any native library is loaded, because it edits java.library.path.
    bootstrapNativeLibraryPath()

    // This is a daemon thread, so icon preloading never keeps the JVM alive after the UI exits.
    thread(isDaemon = true, name = "preload-app-icons") {
        preloadAppIcons()
    }

    val baseAppName = "scrapgolem"
    var appName = baseAppName
    val appVersion = System.getProperty("app.version") ?: "Development"
    // The jpackage.app-version property is present only in a packaged build, so its presence alone
    // marks a release.
    val isRelease = System.getProperty("jpackage.app-version") != null
    println("Starting Scrap Golem (version: $appVersion)")
    Logger.d { "JVM: ${System.getProperty("java.runtime.name")} ${System.getProperty("java.runtime.version")} (vendor: ${System.getProperty("java.vendor")}, home: ${System.getProperty("java.home")})" }

    // LOCAL is checked first, so a non-blank LOCAL wins even in a packaged build. For example,
    // with LOCAL=1 the name becomes "scrapgolem-local". A packaged build, or PRODUCTION=1, keeps
    // the plain name. Anything else becomes "scrapgolem-dev" with STAGING, so each target gets its
    // own directories.
    val target = when {
        System.getenv("LOCAL")?.isNotBlank() == true -> {
            appName += "-local"
            AppTarget.LOCAL
        }
        isRelease || System.getenv("PRODUCTION") == "1" -> AppTarget.PRODUCTION
        else -> {
            appName += "-dev"
            AppTarget.STAGING
        }
    }

    // The directory names come from appName, so the local, dev and production builds never share
    // data, cache, log or config folders.
    val appDirs = AppDirs {
        this.appName = appName
        appAuthor = "ScrapGolem"
    }

    val appConfig = AppConfig(
        target,
        Path(appDirs.getUserDataDir(false)),
        Path(appDirs.getUserCacheDir()),
        Path(appDirs.getUserLogDir()),
        Path(appDirs.getUserConfigDir(false)),
    )

    Logger.setTag("ScrapGolem")
    configureLogging(appConfig.isDebug)
    val logger = Logger.withTag("MainKt")
    // Error reporting and hostname tagging run only when appConfig.isDebug is false, the same flag
    // passed to configureLogging above.
    if (!appConfig.isDebug) {
        setupSentry(
            "YOUR_SENTRY_DSN",
            "com.dortano.desktop@$appVersion",
            getProguardUuid(),
        )
        // Records the machine host name as the device name for the session, but only in non-debug
        // builds.
        SessionState.deviceName = InetAddress.getLocalHost().hostName
    }

    // Takes the first argument that starts with "scrapgolem:", if there is one, as a deep link.
    val customUrl: String? = args.find { it.startsWith("scrapgolem:") }
    // Runs before the graph and its databases are created, and it is given the deep link.
    ensureSingleInstance(appDirs, customUrl)

    val appComponent = createGraphFactory<DesktopAppGraph.Factory>().create(appConfig)

    // The listener receives URLs from later launches and passes them to the same deep link handler
    // that handles this launch's own URL just below.
    SingleInstanceListener.start(appDirs) { url -> appComponent.deepLinkHandler.handle(url) }
    UrlSchemeRegistration.register()
    if (customUrl != null) {
        appComponent.deepLinkHandler.handle(customUrl)
    }
    appComponent.nfcTapSource.start()
    val config = appComponent.preferenceManager
    var width = 0
    var height = 0
    var fullscreen = false
    var updateBetaChannel = false
    // Blocks the main thread until both databases have opened a writer transaction and the window
    // preferences are read, so the window is built from settled values.
    runBlocking {
        try {
            appComponent.accountDatabase.useWriterConnection { it.inTransaction() }
            appComponent.deviceDatabase.useWriterConnection { it.inTransaction() }
        } catch (e: Exception) {
            logger.e(e) { "DB init issue" }
            // Rethrowing here means a database failure ends startup before any window appears.
            throw e
        }

        // A missing or non-numeric value falls back to the default. For example, "abc" gives
        // toIntOrNull() == null, so the width is 800.
        width = config.string("width")?.toIntOrNull() ?: 800
        height = config.string("height")?.toIntOrNull() ?: 600
        // String.toBoolean is true only for "true", ignoring case, so any other stored text means
        // a floating window.
        fullscreen = config.string("fullscreen")?.toBoolean() ?: false

        // Reads only the first value emitted. A null or false flag keeps the stable channel.
        updateBetaChannel = config.booleanFlow("update_beta_channel").first() == true
    }
    logger.d { "Initialized $appVersion: launching application" }

    val updater = PotassiumUpdater {
        provider = GenericProvider(System.getProperty("update.url") ?: "https://downloads.example/releases/")
        currentVersion = appVersion
        // Any version containing a dash, such as "1.4.0-rc1", always uses the beta channel.
        // "Development" has no dash, so it needs the preference flag to switch.
        if (updateBetaChannel || "-" in appVersion) {
            channel = "beta"
        }
    }
    // Notify on every key and mouse event anywhere in the JVM
    Toolkit.getDefaultToolkit().addAWTEventListener(
        { SessionObservers.onActivity() },
        AWTEvent.KEY_EVENT_MASK or AWTEvent.MOUSE_EVENT_MASK,
    )
    // Selects a printer with default PrintSettings once, before any UI exists.
    appComponent.printQueue.selectPrinter(PrintSettings())
    application {
        ApplicationContent(
            updater = updater,
            logger = logger,
            appComponent = appComponent,
            fullscreen = fullscreen,
            width = width,
            height = height,
            version = appVersion,
            config = config,
            appConfig = appConfig,
        )
    }
}

/**
 * Owns the update state for the whole app: whether an update is ready, whether the dialog is
 * showing, the update info, the download percentage and whether a download is running. It checks
 * for updates once per composition, installs the image loader, and builds the main window, which
 * exits the application when it closes.
 */
@Composable
private fun ApplicationScope.ApplicationContent(
    updater: PotassiumUpdater,
    logger: Logger,
    appComponent: DesktopAppGraph,
    fullscreen: Boolean,
    width: Int,
    height: Int,
    version: String,
    config: PreferenceManager,
    appConfig: AppConfig,
) {
    val updateReady = remember { mutableStateOf(false) }
    val showDialog = remember { mutableStateOf(false) }
    val updateData = remember { mutableStateOf<UpdateInfo?>(null) }
    val progress = remember { mutableStateOf(0) }
    val downloadInProgress = remember { mutableStateOf(false) }
    // The reminder's callback only reopens the dialog. Content reads the same showDialog state to
    // show it.
    val updateReminder = remember { UpdateReminder { showDialog.value = true } }
    val scope = rememberCoroutineScope()
    // The Unit key means the check runs once when this composable enters composition. The network
    // call runs on the IO dispatcher so it does not block the UI thread.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) {
            val update = updater.checkForUpdates()
            if (update != null) {
                updateData.value = update
                updateReady.value = true
                showDialog.value = true
                // Offers the update to the reminder with downloaded = false, so it can prompt
                // again after the dialog is dismissed with Later.
                updateReminder.offer(PendingUpdate(update.version, downloaded = false))
            }
        }
    }

    setSingletonImageLoaderFactory { context: PlatformContext ->
        ImageLoader.Builder(context)
            .components(
                ComponentRegistry.Builder().apply {
                    // Picture values load through the Supabase-backed fetcher and Uri values load
                    // over Ktor, so each data type has one fetcher.
                    add(PictureFetcherFactory(appComponent.supabase), Picture::class)
                    add(KtorNetworkFetcherFactory(), Uri::class)
                }.build(),
            )
            .build()
    }

    // The size from preferences is treated as dp, which matches how Content writes it back.
    val windowState =
        rememberWindowState(
            placement = if (fullscreen) WindowPlacement.Fullscreen else WindowPlacement.Floating,
            width = width.dp,
            height = height.dp,
        )
    val title = "Scrap Golem - $version"
    AppWindow(::exitApplication, title, windowState) {
        CompositionLocalProvider(LocalUpdateReminder provides updateReminder) {
        Content(
            appComponent = appComponent,
            config = config,
            version = version,
            appConfig = appConfig,
            windowState = windowState,
            updateInfo = updateData,
            showDialog = showDialog,
            downloadInProgress = downloadInProgress,
            progress = progress,
            updateReady = updateReady,
            coroutineScope = scope,
            updater = updater,
            logger = logger,
        )
        }
    }
}

/**
 * Renders the themed window contents. It syncs the AWT window background with the theme, brings
 * the window forward for each incoming deep link, shows the update dialog and starts downloads,
 * and provides the version, window and config to the session UI. It also saves window size and
 * placement after they stop changing for two seconds.
 */
@Composable
private fun FrameWindowScope.Content(
    appComponent: DesktopAppGraph,
    config: PreferenceManager,
    version: String,
    appConfig: AppConfig,
    windowState: WindowState,
    updateInfo: MutableState<UpdateInfo?>,
    showDialog: MutableState<Boolean>,
    downloadInProgress: MutableState<Boolean>,
    progress: MutableState<Int>,
    updateReady: MutableState<Boolean>,
    coroutineScope: CoroutineScope,
    updater: PotassiumUpdater,
    logger: Logger,
) {
    ThemedApp(config) {
        val background = MaterialTheme.colorScheme.background
        // Copies the theme background into the AWT window so no mismatched color shows behind the
        // Compose content. It runs again whenever the theme color changes.
        LaunchedEffect(background) {
            window.background = java.awt.Color(background.red, background.green, background.blue)
        }
        LaunchedEffect(Unit) {
            // Null URLs are dropped, and each remaining URL reaches the BringToFront collector
            // built for this window scope.
            appComponent.deepLinkHandler.urls().filterNotNull().collect(BringToFront(this@Content))
        }
        val density = LocalDensity.current
        with(density) {
            // Converts 240 × 200 dp to pixels with the current density. For example, at density 2
            // the minimum is 480 × 400 px.
            window.minimumSize = Dimension(240.dp.roundToPx(), 200.dp.roundToPx())
        }
        if (showDialog.value) {
            AppDialogWindow(
                { showDialog.value = false },
                "Scrap Golem update available",
                rememberDialogState(width = 400.dp, height = 300.dp),
            ) {
                // The dialog is a separate AWT window, so it needs its own background sync.
                LaunchedEffect(background) {
                    window.background = java.awt.Color(background.red, background.green, background.blue)
                }
                Surface(Modifier.fillMaxSize()) {
                    Column(Modifier.fillMaxSize().padding(8.dp)) {
                        Text("Current version: $version")
                        Text("Available version: ${updateInfo.value?.version ?: "unknown"}")
                        Spacer(Modifier.weight(1f))
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                            // Later is disabled during a download, so the dialog cannot be closed
                            // from this button until the download fails or the state changes
                            // elsewhere.
                            TextButton(
                                onClick = { showDialog.value = false },
                                enabled = !downloadInProgress.value,
                            ) {
                                Text("Later")
                            }
                            Spacer(Modifier.width(8.dp))
                            // Update is enabled only after the check found an update and while no
                            // download is running. This prevents two downloads at once.
                            TextButton(
                                onClick = {
                                    val update = updateInfo.value ?: return@TextButton
                                    downloadInProgress.value = true
                                    coroutineScope.launch(Dispatchers.IO) {
                                        try {
                                            // UpdateDownloadCollector receives the progress state,
                                            // so the button label below shows the percentage while
                                            // the download runs.
                                            updater.downloadUpdate(update).collect(UpdateDownloadCollector(progress, updater))
                                        } catch (e: Throwable) {
                                            logger.e(e) { "Update download failed" }
                                            // On failure, only downloadInProgress is reset, so
                                            // both buttons become usable again and the user can
                                            // retry.
                                            downloadInProgress.value = false
                                        }
                                    }
                                },
                                enabled = updateReady.value && !downloadInProgress.value,
                            ) {
                                Text(if (downloadInProgress.value) "${progress.value}%" else "Update")
                            }
                        }
                    }
                }
            }
        }
        // The fullscreen shortcut is enabled only while the update dialog is hidden.
        FullscreenShortcut(config, !showDialog.value)
        CompositionLocalProvider(
            LocalAppVersion provides version,
            LocalWindow provides window,
            LocalAppConfig provides appConfig,
        ) {
            // Reads the device mode once for each appComponent instead of on every recomposition.
            val mode = remember(appComponent) { readDeviceMode(appComponent.deviceModeState) }
            // SessionRoot receives a factory, and this lambda creates a new SessionNetworkWork for
            // each user and account pair it is called with.
            SessionRoot(appComponent, mode) { userId: UserId, accountId: AccountId ->
                SessionNetworkWork(
                    accountId,
                    userId,
                    appComponent.messageSink,
                    appComponent.localSessionStore,
                    appComponent.subscriptionManager,
                    appComponent.changeRepository,
                    appComponent.supabase,
                )
            }
        }
        // Persist window size and placement once they have settled
        LaunchedEffect(windowState) {
            // Debouncing means a drag-resize writes only once, two seconds after the last size
            // change. Values are stored as whole dp, so 812.6 dp becomes "812".
            snapshotFlow { windowState.size }
                .debounce(2.seconds)
                .onEach { size ->
                    config.setString("width", size.width.value.toInt().toString())
                    config.setString("height", size.height.value.toInt().toString())
                }
                .launchIn(this)
            // This runs as a separate flow in the same effect scope, so placement is saved
            // independently of size. Both flows stop when windowState changes or when Content
            // leaves composition.
            snapshotFlow { windowState.placement }
                .debounce(2.seconds)
                .onEach { placement ->
                    config.setString("fullscreen", (placement == WindowPlacement.Fullscreen).toString())
                }
                .launchIn(this)
        }
    }
}

/**
 * Returns the mapping UUID from a bundled properties resource. It returns null if the resource is
 * absent, the key is missing, or loading throws.
 */
private fun getProguardUuid(): String? {
    try {
        val stream =
            object : Any() {}.javaClass.getResourceAsStream("/sentry_proguard_uuid.properties") ?: return null

        return stream.use { inStream ->
            val props = Properties()
            props.load(inStream)
            props.getProperty("io.sentry.ProguardUuids")
        }
    } catch (e: Exception) {
        Logger.e(e) { "Could not load Sentry meta data" }
    }

    return null
}

/**
 * Prepends the app resources directory to java.library.path and also sets it as smj.dllpath. For
 * example, "/opt/res" and an existing "/usr/lib" become "/opt/res:/usr/lib" on Linux. If neither
 * the packaged property nor a dev directory exists, it returns without changing anything.
 */
private fun bootstrapNativeLibraryPath() {
    val resourcesDir = System.getProperty("compose.application.resources.dir")
        ?: findDevAppResourcesDir()
        ?: return
    val libraryPath = System.getProperty("java.library.path", "")
    System.setProperty(
        "java.library.path",
        if (libraryPath.isEmpty()) resourcesDir else "$resourcesDir${File.pathSeparator}$libraryPath",
    )
    System.setProperty("smj.dllpath", resourcesDir)
    // Reset the class loader's cached library paths so the new value is picked up; best-effort per field
    listOf("sys_paths", "usr_paths").forEach { fieldName ->
        runCatching {
            // Each field is cleared on its own inside runCatching, so a missing field or an access
            // failure skips only that field and never stops startup.
            val field = ClassLoader::class.java.getDeclaredField(fieldName)
            field.isAccessible = true
            field.set(null, null)
        }
    }
}

/**
 * Resolves a dev-time resources folder relative to the working directory. For example, os.name
 * "Windows 11" with os.arch "amd64" gives "desktopApp/appResources/windows-x64".
 */
private fun findDevAppResourcesDir(): String? {
    // Only Linux and Windows are mapped, and any other OS returns null.
    val os = when {
        System.getProperty("os.name").lowercase().contains("linux") -> "linux"
        System.getProperty("os.name").lowercase().contains("windows") -> "windows"
        else -> return null
    }
    // aarch64 and arm64 both map to "arm64", and amd64 and x86_64 both map to "x64". Any other
    // architecture returns null.
    val arch = when {
        System.getProperty("os.arch").lowercase().contains("aarch64") ||
                System.getProperty("os.arch").lowercase().contains("arm64") -> "arm64"
        System.getProperty("os.arch").lowercase().contains("amd64") ||
                System.getProperty("os.arch").lowercase().contains("x86_64") -> "x64"
        else -> return null
    }
    val dir = File("desktopApp/appResources/$os-$arch")
    // Returns an absolute path only when the folder exists, so the caller falls back to leaving
    // the library path unchanged.
    return if (dir.exists()) dir.absolutePath else null
}
