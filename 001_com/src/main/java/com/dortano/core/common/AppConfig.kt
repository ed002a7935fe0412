package com.dortano.core.common

import kotlinx.io.files.Path

/**
 * The program's target backend and its folders, made once at start.
 */
class AppConfig(
    val target: AppTarget,
    private val dataDir: Path,
    val cacheDir: Path,
    val logDir: Path?,
    val configDir: Path,
) {
    /** True for every target but production: debug logging, and no error reporting. */
    val isDebug: Boolean get() = target != AppTarget.PRODUCTION

    val supabaseUrl: String get() = target.supabaseUrl

    val supabaseKey: String get() = target.supabaseKey

    val webBaseUrl: String get() = target.webBaseUrl

    fun dataDirectory(): Path = dataDir
}
