package com.dortano.core.data

import com.dortano.core.common.AppConfig
import dev.zacsweers.metro.AppScope
import dev.zacsweers.metro.Inject
import dev.zacsweers.metro.SingleIn
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.realtime.Realtime
import io.github.jan.supabase.realtime.realtime
import io.ktor.http.Url
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** The ticket list's name for the network monitor. */
typealias AccountRepository3 = LocalSessionStore

/**
 * The network monitor: while started, it checks every few seconds whether the device has a network
 * and whether the backend answers.
 */
@Inject
@SingleIn(AppScope::class)
class LocalSessionStore(
    private val appConfig: AppConfig,
    private val supabase: SupabaseClient,
    private val scope: CoroutineScope,
) {
    private val offline = MutableStateFlow(false)
    private val reachable = MutableStateFlow(true)
    private val loading = MutableStateFlow(false)
    private var monitor: Job? = null

    fun offlineFlow(): StateFlow<Boolean> = offline.asStateFlow()

    fun reachableFlow(): Flow<Boolean> = reachable.asStateFlow()

    /** Whether the realtime connection that brings the other devices' changes is up. */
    fun connectedFlow(): Flow<Boolean> = supabase.realtime.status.map { it == Realtime.Status.CONNECTED }

    /** Whether the account's rows are being loaded from the backend after sign-in. */
    fun loadingFlow(): Flow<Boolean> = loading.asStateFlow()

    /** Runs [load] as the initial data load, which [loadingFlow] reports while it runs. */
    suspend fun loadingInitialData(load: suspend () -> Unit) {
        loading.value = true
        try {
            load()
        } finally {
            loading.value = false
        }
    }

    @Synchronized
    fun start() {
        if (monitor?.isActive == true) return
        val backend = Url(appConfig.supabaseUrl)
        monitor = scope.launch(Dispatchers.IO) {
            while (isActive) {
                offline.value = NetworkInterface.networkInterfaces().noneMatch { it.isUp && !it.isLoopback }
                reachable.value = !offline.value && answers(backend)
                delay(CHECK_INTERVAL)
            }
        }
    }

    @Synchronized
    fun stop() {
        monitor?.cancel()
        monitor = null
    }

    private fun answers(backend: Url): Boolean =
        try {
            Socket().use { it.connect(InetSocketAddress(backend.host, backend.port), TIMEOUT_MILLIS) }
            true
        } catch (_: Exception) {
            false
        }

    private companion object {
        val CHECK_INTERVAL = 5.seconds
        const val TIMEOUT_MILLIS = 3000
    }
}
