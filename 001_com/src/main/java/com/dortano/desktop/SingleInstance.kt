package com.dortano.desktop

import ca.gosyer.appdirs.AppDirs
import co.touchlab.kermit.Logger
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import kotlin.system.exitProcess

// One program runs per user and app folder: a running instance listens on a loopback port written to
// a file in its data folder; a later start hands it its "scrapgolem:" URL (or an empty line) and ends.

private const val GREETING = "scrapgolem-instance"

private fun instanceFile(appDirs: AppDirs) = File(appDirs.getUserDataDir(false), "instance.port")

/**
 * Returns when no other instance answers; otherwise gives it [url] (it comes to the front) and exits.
 */
fun ensureSingleInstance(appDirs: AppDirs, url: String?) {
    val port = runCatching { instanceFile(appDirs).readText().trim().toInt() }.getOrNull() ?: return
    try {
        Socket().use { socket ->
            socket.connect(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 1000)
            socket.soTimeout = 2000
            val reader = socket.getInputStream().bufferedReader()
            if (reader.readLine() != GREETING) return
            socket.getOutputStream().bufferedWriter().apply {
                write(url.orEmpty())
                newLine()
                flush()
            }
        }
    } catch (e: IOException) {
        // Nothing listens there any more: the file is left from an instance that has ended.
        return
    }
    Logger.withTag("SingleInstance").i { "Another instance is running; handed over ${url ?: "no URL"}" }
    exitProcess(0)
}

object SingleInstanceListener {
    /** Listens for later starts; each hands over one line, a URL or empty, passed to [onUrl]. */
    fun start(appDirs: AppDirs, onUrl: (String) -> Unit) {
        val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        instanceFile(appDirs).apply {
            parentFile.mkdirs()
            writeText(server.localPort.toString())
        }
        thread(isDaemon = true, name = "single-instance") {
            while (true) {
                try {
                    server.accept().use { socket ->
                        socket.soTimeout = 2000
                        socket.getOutputStream().bufferedWriter().apply {
                            write(GREETING)
                            newLine()
                            flush()
                        }
                        socket.getInputStream().bufferedReader().readLine()?.let(onUrl)
                    }
                } catch (e: IOException) {
                    Logger.withTag("SingleInstance").w(e) { "Hand-over from another start failed" }
                }
            }
        }
    }
}
