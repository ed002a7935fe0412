package com.dortano.compose.screens.settings

/** The running program's version as its launcher passes it: the version name and the packaged build's version. */
internal object RuntimePlatform {
    val appVersion: String get() = System.getProperty("app.version") ?: "Development"

    /** Set only by a packaged (jpackage) launcher. */
    val appBuildNumber: String get() = System.getProperty("jpackage.app-version") ?: "local"
}
