/*
 * Registers the program as the handler of scrapgolem: links for the current user. On Linux it
 * writes a desktop entry and runs xdg-mime, and on Windows it adds keys under HKCU; other systems
 * are left alone. Any exception is logged and swallowed, so startup carries on.
 */
package com.dortano.desktop

import co.touchlab.kermit.Logger
import java.io.File

/**
 * Makes the system open "scrapgolem:" links with this program. Only a packaged build registers
 * (its launcher path is known); a run from the build tree leaves the system as it is.
 */
object UrlSchemeRegistration {
    fun register() {
        // jpackage sets this property only for packaged launches; without it there is no launcher
        // path to register.
        val launcher = System.getProperty("jpackage.app-path") ?: return
        val os = System.getProperty("os.name").lowercase()
        try {
            when {
                "linux" in os -> {
                    val dir = File(System.getProperty("user.home"), ".local/share/applications").apply { mkdirs() }
                    File(dir, "scrapgolem-url.desktop").writeText(
                        """
                        [Desktop Entry]
                        Type=Application
                        Name=Scrap Golem
                        Exec="$launcher" %u
                        NoDisplay=true
                        MimeType=x-scheme-handler/scrapgolem;
                        """.trimIndent() + "\n",
                    )
                    // Makes the entry written above the default handler for the scheme; the
                    // process is started but not waited for.
                    ProcessBuilder("xdg-mime", "default", "scrapgolem-url.desktop", "x-scheme-handler/scrapgolem")
                        .inheritIO().start()
                }
                "windows" in os -> {
                    val key = "HKCU\\Software\\Classes\\scrapgolem"
                    // The default value names the class and the empty URL Protocol value marks it
                    // as a URL scheme. The command key then passes the link as %1 to the quoted
                    // launcher.
                    ProcessBuilder("reg", "add", key, "/ve", "/d", "URL:Scrap Golem", "/f").start().waitFor()
                    ProcessBuilder("reg", "add", key, "/v", "URL Protocol", "/d", "", "/f").start().waitFor()
                    ProcessBuilder("reg", "add", "$key\\shell\\open\\command", "/ve", "/d", "\"$launcher\" \"%1\"", "/f")
                        .start()
                }
            }
        } catch (e: Exception) {
            Logger.withTag("UrlScheme").w(e) { "Could not register the scrapgolem: scheme" }
        }
    }
}
