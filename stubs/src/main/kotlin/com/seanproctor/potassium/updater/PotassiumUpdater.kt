// Stand-in for the potassium updater (com.seanproctor.potassium.updater, not served by any registry here):
// reads the release feed of a channel at a base URL (`<channel>[-mac|-linux[-arm64]].yml`: a version and
// its files), offers a newer version, downloads its file with progress and hands it to the system to install.
package com.seanproctor.potassium.updater

import java.awt.Desktop
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.MessageDigest
import java.util.Base64
import kotlin.system.exitProcess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext

/** Where releases are published: files under [baseUrl]. */
class GenericProvider(baseUrl: String) {
    internal val baseUrl: String = baseUrl.trimEnd('/') + "/"
}

/** A release newer than the running one, and the file to install it from. */
class UpdateInfo internal constructor(
    val version: String,
    internal val url: String,
    internal val sha512: String?,
    internal val size: Long,
)

/** Download state: [file] is set on the last emission, once the whole file is there. */
class DownloadProgress(val bytesDownloaded: Long, val totalBytes: Long, val percent: Double, val file: File? = null)

class PotassiumUpdaterConfig {
    var provider: GenericProvider? = null
    var currentVersion: String = "0"

    /** "latest" unless set (e.g. "beta"). */
    var channel: String? = null
}

fun PotassiumUpdater(configure: PotassiumUpdaterConfig.() -> Unit): PotassiumUpdater =
    PotassiumUpdaterConfig().apply(configure).let {
        PotassiumUpdater(checkNotNull(it.provider) { "An update provider is needed" }, it.currentVersion, it.channel ?: "latest")
    }

class PotassiumUpdater internal constructor(
    private val provider: GenericProvider,
    val currentVersion: String,
    val channel: String,
) {
    private val client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()

    /** The feed's release when it is newer than [currentVersion], else null (also when the feed can't be had). */
    suspend fun checkForUpdates(): UpdateInfo? = withContext(Dispatchers.IO) {
        val feed = try {
            client.send(request(feedName()), HttpResponse.BodyHandlers.ofString())
        } catch (e: java.io.IOException) {
            return@withContext null
        }
        if (feed.statusCode() != 200) return@withContext null
        val release = parseFeed(feed.body())
        release.takeIf { compareVersions(it.version, currentVersion) > 0 }
    }

    /** Downloads [update] into the temporary folder, checking its SHA-512 when the feed gives one. */
    fun downloadUpdate(update: UpdateInfo): Flow<DownloadProgress> = flow {
        val response = client.send(request(update.url), HttpResponse.BodyHandlers.ofInputStream())
        check(response.statusCode() == 200) { "Update download answered ${response.statusCode()}" }
        val total = response.headers().firstValueAsLong("Content-Length").orElse(update.size)
        val file = File(System.getProperty("java.io.tmpdir"), update.url.substringAfterLast('/'))
        val digest = MessageDigest.getInstance("SHA-512")
        var done = 0L
        response.body().use { input ->
            file.outputStream().use { output ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    output.write(buffer, 0, n)
                    digest.update(buffer, 0, n)
                    done += n
                    emit(DownloadProgress(done, total, if (total > 0) done * 100.0 / total else 0.0))
                }
            }
        }
        if (update.sha512 != null && Base64.getEncoder().encodeToString(digest.digest()) != update.sha512) {
            file.delete()
            error("Checksum of ${file.name} does not match the feed")
        }
        emit(DownloadProgress(done, done, 100.0, file))
    }.flowOn(Dispatchers.IO)

    /**
     * Hands the downloaded installer to the system and ends this program so it can be replaced; where
     * Java's desktop support is missing (Linux outside GNOME), through `xdg-open`.
     */
    fun installAndQuit(installerFile: File) {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
            Desktop.getDesktop().open(installerFile)
        } else {
            ProcessBuilder("xdg-open", installerFile.path).inheritIO().start()
        }
        exitProcess(0)
    }

    private fun request(path: String) = HttpRequest.newBuilder(URI.create(provider.baseUrl).resolve(path)).GET().build()

    private fun feedName(): String {
        val os = System.getProperty("os.name").lowercase()
        val arm = System.getProperty("os.arch").lowercase().let { "aarch64" in it || "arm64" in it }
        return channel + when {
            "win" in os -> ""
            "mac" in os -> "-mac"
            arm -> "-linux-arm64"
            else -> "-linux"
        } + ".yml"
    }

    /** Reads `version:` and the first `- url:` entry (with its `sha512:` and `size:`) of a feed. */
    private fun parseFeed(text: String): UpdateInfo {
        val fields = mutableMapOf<String, String>()
        for (line in text.lines()) {
            val entry = line.trim().removePrefix("- ")
            val name = entry.substringBefore(':', "").trim()
            val value = entry.substringAfter(':').trim().trim('\'', '"')
            if (name.isNotEmpty() && value.isNotEmpty() && name !in fields) fields[name] = value
        }
        return UpdateInfo(
            version = checkNotNull(fields["version"]) { "Update feed has no version" },
            url = checkNotNull(fields["url"] ?: fields["path"]) { "Update feed has no file" },
            sha512 = fields["sha512"],
            size = fields["size"]?.toLongOrNull() ?: -1,
        )
    }
}

/**
 * Compares dotted versions number by number; a pre-release ("1.2.0-rc1") comes before its release.
 * A version without numbers (a build run from source) is never behind, so it is offered no update.
 */
internal fun compareVersions(a: String, b: String): Int {
    fun numbers(v: String) = v.substringBefore('-').split('.').map { it.toIntOrNull() }
    val x = numbers(a)
    val y = numbers(b)
    if (y.any { it == null }) return 0
    if (x.any { it == null }) return -1
    for (i in 0 until maxOf(x.size, y.size)) {
        val c = (x.getOrNull(i) ?: 0).compareTo(y.getOrNull(i) ?: 0)
        if (c != 0) return c
    }
    return when {
        '-' in a == '-' in b -> a.substringAfter('-', "").compareTo(b.substringAfter('-', ""))
        '-' in a -> -1
        else -> 1
    }
}
