// Stand-in for an IP camera's snapshot URL: an HTTP server on this machine answering
// GET /snapshot.jpg with a JPEG, either the file given or a generated picture (a coloured
// field with the time drawn on it, so each snapshot differs). With a user name set it asks for
// HTTP basic authentication, as cameras do.
package stubs.devices

import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.time.LocalTime
import java.util.Base64
import javax.imageio.ImageIO

class CameraServer(port: Int, private val image: File?, user: String?, password: String?) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port: Int get() = server.address.port
    private val expected = user?.let { "Basic " + Base64.getEncoder().encodeToString("$it:${password.orEmpty()}".toByteArray()) }

    init {
        server.createContext("/snapshot.jpg") { exchange ->
            exchange.use {
                if (expected != null && exchange.requestHeaders.getFirst("Authorization") != expected) {
                    exchange.responseHeaders.add("WWW-Authenticate", "Basic realm=\"camera\"")
                    exchange.sendResponseHeaders(401, -1)
                    return@use
                }
                val body = image?.takeIf(File::isFile)?.readBytes() ?: generated()
                exchange.responseHeaders.add("Content-Type", "image/jpeg")
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.write(body)
            }
        }
        server.start()
    }

    private fun generated(): ByteArray {
        val picture = BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB)
        val g = picture.createGraphics()
        g.color = Color(0x2E, 0x7D, 0x32)
        g.fillRect(0, 0, 640, 480)
        g.color = Color.WHITE
        g.font = Font(Font.SANS_SERIF, Font.BOLD, 48)
        g.drawString("Camera stand-in", 40, 200)
        g.drawString(LocalTime.now().withNano(0).toString(), 40, 280)
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(picture, "jpg", it) }.toByteArray()
    }

    override fun close() = server.stop(0)
}
