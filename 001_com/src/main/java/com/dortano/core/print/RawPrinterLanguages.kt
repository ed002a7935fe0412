/*
 * Encodes print elements as raw printer command bytes: ESC/POS for receipt printers and ZPL for
 * label printers, plus a fixed-width row helper. Both encoders walk the element list once. EscPos
 * lets the printer advance line by line, while Zpl tracks the y position itself and places every
 * field at an explicit spot.
 */
package com.dortano.core.print

import java.io.ByteArrayOutputStream
import java.nio.charset.Charset
import javax.imageio.ImageIO

/** ESC/POS, the command set receipt printers take on their raw TCP port. */
object EscPos {
    const val WIDTH = 42
    private const val ESC = 0x1B
    private const val GS = 0x1D
    private const val IMAGE_WIDTH = 384
    private val charset: Charset = Charset.forName("IBM437")

    fun encode(elements: List<PrintElement>, options: ReceiptOptions): ByteArray {
        val out = ByteArrayOutputStream()
        fun bytes(vararg b: Int) = b.forEach(out::write)
        // The narrow no-break space that localized times put before AM/PM is not in IBM437.
        fun line(text: String) { out.write(text.replace('\u202F', ' ').toByteArray(charset)); out.write(0x0A) }
        // ESC @ resets the printer so modes from an earlier job do not carry over.
        bytes(ESC, '@'.code)
        for (element in elements) {
            when (element) {
                is PrintElement.Text -> {
                    // Align's ordinal (0, 1 or 2 for Start, Center, End) is written as the
                    // alignment value, so the enum's order matters.
                    bytes(ESC, 'a'.code, element.align.ordinal)
                    bytes(ESC, 'E'.code, if (element.bold) 1 else 0)
                    bytes(GS, '!'.code, if (element.large) 0x11 else 0)
                    element.text.lines().forEach(::line)
                    bytes(GS, '!'.code, 0)
                    bytes(ESC, 'E'.code, 0)
                    // Bold, size and alignment are reset after each Text so the next element
                    // starts plain and left-aligned.
                    bytes(ESC, 'a'.code, 0)
                }
                is PrintElement.Row -> {
                    bytes(ESC, 'E'.code, if (element.bold) 1 else 0)
                    line(row(element.label, element.value, WIDTH))
                    bytes(ESC, 'E'.code, 0)
                }
                PrintElement.Divider -> line("-".repeat(WIDTH))
                is PrintElement.Image -> raster(element.bytes)?.let { out.write(it) }
                is PrintElement.Barcode -> {
                    // QR code, model 2, 6-dot modules, error correction M.
                    val data = element.data.toByteArray(Charsets.UTF_8)
                    // The length in the store command counts the data plus the three bytes 49, 80,
                    // 48 before it, sent low byte first; for example, 20 bytes of data give 23 and
                    // 0.
                    val stored = data.size + 3
                    bytes(ESC, 'a'.code, 1)
                    bytes(GS, '('.code, 'k'.code, 4, 0, 49, 65, 50, 0)
                    bytes(GS, '('.code, 'k'.code, 3, 0, 49, 67, 6)
                    bytes(GS, '('.code, 'k'.code, 3, 0, 49, 69, 49)
                    bytes(GS, '('.code, 'k'.code, stored and 0xFF, stored shr 8, 49, 80, 48)
                    out.write(data)
                    bytes(GS, '('.code, 'k'.code, 3, 0, 49, 81, 48)
                    bytes(0x0A, ESC, 'a'.code, 0)
                }
                // A page break writes the same feed and cut that end a receipt when cut is set.
                PrintElement.PageBreak -> bytes(ESC, 'd'.code, 4, GS, 'V'.code, 66, 0)
            }
        }
        bytes(ESC, 'd'.code, 4)
        // The closing feed always runs, but the cut happens only when asked for and something was
        // printed, so the drawer-only job just feeds.
        if (options.cut && elements.isNotEmpty()) bytes(GS, 'V'.code, 66, 0)
        // The drawer hangs on the printer's drawer port: pin 2, 50 ms on, 500 ms off.
        if (options.openDrawer) bytes(ESC, 'p'.code, 0, 25, 250)
        return out.toByteArray()
    }

    /** GS v 0: the image in black and white, at most [IMAGE_WIDTH] dots wide. */
    private fun raster(bytes: ByteArray): ByteArray? {
        val source = ImageIO.read(bytes.inputStream()) ?: return null
        val scale = minOf(1.0, IMAGE_WIDTH.toDouble() / source.width)
        // Images wider than IMAGE_WIDTH are shrunk to it and smaller ones are kept as they are.
        // For example, 768 dots wide gives a scale of 0.5 and a width of 384. Each dot then
        // samples source pixel x / scale.
        val width = (source.width * scale).toInt().coerceAtLeast(1)
        val height = (source.height * scale).toInt().coerceAtLeast(1)
        // Rows are packed eight dots to a byte, rounded up, so 100 dots need 13 bytes.
        val rowBytes = (width + 7) / 8
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(GS.toByte(), 'v'.code.toByte(), '0'.code.toByte(), 0))
        out.write(byteArrayOf(rowBytes.toByte(), (rowBytes shr 8).toByte(), height.toByte(), (height shr 8).toByte()))
        for (y in 0 until height) {
            val row = ByteArray(rowBytes)
            for (x in 0 until width) {
                val argb = source.getRGB((x / scale).toInt(), (y / scale).toInt())
                val luminance = ((argb shr 16 and 0xFF) * 299 + (argb shr 8 and 0xFF) * 587 + (argb and 0xFF) * 114) / 1000
                // A dot prints black when the pixel is more than half opaque and its weighted
                // luminance is under 128; pure red gives 76 and prints. The leftmost dot of each
                // byte is its high bit.
                if (argb ushr 24 > 127 && luminance < 128) row[x / 8] = (row[x / 8].toInt() or (0x80 shr (x % 8))).toByte()
            }
            out.write(row)
        }
        out.write(0x0A)
        return out.toByteArray()
    }
}

/** ZPL, the command language Zebra label printers take on their raw TCP port (4 x 6 in at 203 dpi). */
object Zpl {
    private const val LEFT = 20
    private const val WIDTH = 772

    fun encode(elements: List<PrintElement>): ByteArray {
        // 812 dots is 4 inches at 203 dpi. Every field is a block WIDTH wide starting LEFT dots
        // in, so 20 + 772 leaves 20 dots on the right.
        val out = StringBuilder("^XA^CI28^PW812\n")
        var y = 30
        fun field(text: String, height: Int, justify: Char) {
            out.append("^FO$LEFT,$y^A0N,$height,$height^FB$WIDTH,1,0,$justify^FH^FD${escape(text)}^FS\n")
        }
        for (element in elements) {
            when (element) {
                is PrintElement.Text -> element.text.lines().forEach { text ->
                    val height = if (element.large) 60 else if (element.bold) 36 else 30
                    // Start, Center and End map through the ordinal to L, C and R justification,
                    // and y moves down by the font height plus 10 dots.
                    field(text, height, "LCR"[element.align.ordinal])
                    y += height + 10
                }
                is PrintElement.Row -> {
                    field(element.label, 30, 'L')
                    field(element.value, 30, 'R')
                    y += 40
                }
                PrintElement.Divider -> { out.append("^FO$LEFT,$y^GB$WIDTH,3,3^FS\n"); y += 15 }
                // Labels carry no pictures: an image is left out.
                is PrintElement.Image -> Unit
                is PrintElement.Barcode -> {
                    out.append("^FO${LEFT + 20},$y^BQN,2,6^FH^FDMA,${escape(element.data)}^FS\n")
                    y += 260
                }
                // A page break ends this label and opens the next with the same header, starting
                // again at y 30.
                PrintElement.PageBreak -> { out.append("^XZ\n^XA^CI28^PW812\n"); y = 30 }
            }
        }
        out.append("^XZ\n")
        return out.toString().toByteArray(Charsets.UTF_8)
    }

    /** ^FH hex escapes for the characters ZPL reads as commands. */
    private fun escape(text: String) = text.replace("_", "_5F").replace("^", "_5E").replace("~", "_7E")
}

/** [label] and [value] on one line of [width] characters, the value flush right. */
internal fun row(label: String, value: String, width: Int): String {
    // room leaves one space before the value; the label is cut to fit and the gap is at least one
    // space. For example, width 42 with "Total" and "12.50" gives 5 characters, 32 spaces and 5
    // characters. A value longer than width leaves no label and still prints whole.
    val room = (width - value.length - 1).coerceAtLeast(0)
    val left = if (label.length > room) label.take(room) else label
    return left + " ".repeat((width - left.length - value.length).coerceAtLeast(1)) + value
}
