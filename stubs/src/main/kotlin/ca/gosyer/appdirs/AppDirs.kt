// Stand-in for ca.gosyer.appdirs (kotlin-multiplatform-appdirs, not served by any registry here): the
// per-user folders of an application on Linux (XDG), macOS and Windows. Folders are named, not created.
package ca.gosyer.appdirs

import java.io.File

class AppDirsConfig {
    var appName: String? = null
    var appAuthor: String? = null
}

fun AppDirs(configure: AppDirsConfig.() -> Unit): AppDirs =
    AppDirsConfig().apply(configure).let { AppDirs(checkNotNull(it.appName) { "appName is needed" }, it.appAuthor) }

class AppDirs internal constructor(private val appName: String, private val appAuthor: String?) {
    private val os = System.getProperty("os.name").lowercase()
    private val home = System.getProperty("user.home")

    fun getUserDataDir(roaming: Boolean = false): String = when {
        "win" in os -> windows(roaming)
        "mac" in os -> path(home, "Library", "Application Support", appName)
        else -> path(xdg("XDG_DATA_HOME", ".local/share"), appName)
    }

    fun getUserConfigDir(roaming: Boolean = false): String = when {
        "win" in os || "mac" in os -> getUserDataDir(roaming)
        else -> path(xdg("XDG_CONFIG_HOME", ".config"), appName)
    }

    fun getUserCacheDir(): String = when {
        "win" in os -> path(windows(false), "Cache")
        "mac" in os -> path(home, "Library", "Caches", appName)
        else -> path(xdg("XDG_CACHE_HOME", ".cache"), appName)
    }

    fun getUserLogDir(): String = when {
        "win" in os -> path(windows(false), "Logs")
        "mac" in os -> path(home, "Library", "Logs", appName)
        else -> path(getUserCacheDir(), "logs")
    }

    private fun windows(roaming: Boolean): String {
        val base = System.getenv(if (roaming) "APPDATA" else "LOCALAPPDATA") ?: path(home, "AppData", if (roaming) "Roaming" else "Local")
        return listOfNotNull(base, appAuthor, appName).reduce { dir, name -> path(dir, name) }
    }

    private fun xdg(variable: String, fallback: String): String =
        System.getenv(variable)?.takeIf { it.isNotBlank() } ?: path(home, fallback)

    private fun path(first: String, vararg more: String): String = more.fold(File(first)) { dir, name -> File(dir, name) }.path
}
