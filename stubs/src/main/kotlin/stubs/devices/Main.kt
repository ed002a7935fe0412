// Starts the device stand-ins on this machine (see README "Device stand-ins"): the scale, the
// network printers and cash drawer, and an IP camera. Ports and files come from the environment.
package stubs.devices

import java.io.File
import kotlin.concurrent.thread

fun main() {
    fun env(name: String, default: String) = System.getenv(name)?.takeIf(String::isNotBlank) ?: default
    val weightFile = File(env("SCALE_WEIGHT_FILE", "stubs/devices/scale-weight.txt"))
    // A line typed on standard input becomes the weight, as if written to the weight file.
    var typed: String? = null
    val fromFile = ScaleServer.fromFile(weightFile)
    val scale = ScaleServer(env("SCALE_PORT", "10001").toInt()) { typed ?: fromFile() }
    val printer = RawSink(env("PRINTER_PORT", "9100").toInt(), File(env("PRINTER_OUT", "stubs/devices/out")))
    val camera = CameraServer(
        env("CAMERA_PORT", "8081").toInt(),
        System.getenv("CAMERA_IMAGE")?.let(::File),
        System.getenv("CAMERA_USER"),
        System.getenv("CAMERA_PASSWORD"),
    )
    println("scale stand-in on 127.0.0.1:${scale.port} (weight from ${weightFile.path} or typed lines)")
    println("printer and cash drawer stand-in on 127.0.0.1:${printer.port}")
    println("camera stand-in: http://127.0.0.1:${camera.port}/snapshot.jpg")
    thread(isDaemon = true) { generateSequence(::readLine).forEach { typed = it } }
    Thread.currentThread().join()
}
