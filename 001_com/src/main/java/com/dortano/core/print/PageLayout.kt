/*
 * Turns print elements into fixed-height blocks, splits them into pages and draws a page onto any
 * Graphics2D. The constructor measures and wraps text to the page width and stores each block's
 * height with a closure that draws it at a given top, using null to mark a page break. draw stacks
 * one page's blocks from the top. print adapts draw to the Java print system, and DocumentPrinter
 * calls draw directly to render PDF pages.
 */
package com.dortano.core.print

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.Color
import java.awt.Font
import java.awt.Graphics2D
import java.awt.geom.Rectangle2D
import java.awt.image.BufferedImage
import java.awt.print.PageFormat
import java.awt.print.Printable
import javax.imageio.ImageIO

/**
 * Lays print elements out on pages of [width] by [height] points (1/72 in) for a system printer
 * or a PDF file, and draws them with Java 2D.
 */
class PageLayout(elements: List<PrintElement>, private val width: Double, height: Double) : Printable {
    /**
     * draw receives the block's top y, and the next block starts height points below it.
     */
    private class Block(val height: Double, val draw: Graphics2D.(y: Double) -> Unit)

    private val pages: List<List<Block>>
    val pageCount: Int get() = pages.size

    init {
        // The graphics of a 1x1 image supplies font metrics without needing a screen or printer;
        // it is disposed once every element is measured.
        val metrics = BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics()
        val blocks = mutableListOf<Block?>()
        for (element in elements) {
            when (element) {
                is PrintElement.Text -> {
                    val font = font(element.bold, element.large)
                    val fm = metrics.getFontMetrics(font)
                    // Each wrapped line becomes its own block, so a long paragraph can split
                    // across pages between its lines.
                    wrap(element.text, width) { fm.stringWidth(it).toDouble() }.forEach { line ->
                        blocks += Block(fm.height.toDouble()) { y ->
                            this.font = font
                            val x = when (element.align) {
                                PrintElement.Align.Start -> 0.0
                                PrintElement.Align.Center -> (width - fm.stringWidth(line)) / 2
                                PrintElement.Align.End -> width - fm.stringWidth(line)
                            }
                            drawString(line, x.toFloat(), (y + fm.ascent).toFloat())
                        }
                    }
                }
                is PrintElement.Row -> {
                    val font = font(element.bold, false)
                    val fm = metrics.getFontMetrics(font)
                    blocks += Block(fm.height.toDouble()) { y ->
                        this.font = font
                        drawString(element.label, 0f, (y + fm.ascent).toFloat())
                        drawString(element.value, (width - fm.stringWidth(element.value)).toFloat(), (y + fm.ascent).toFloat())
                    }
                }
                PrintElement.Divider -> blocks += Block(8.0) { y -> drawLine(0, (y + 4).toInt(), width.toInt(), (y + 4).toInt()) }
                is PrintElement.Image -> ImageIO.read(element.bytes.inputStream())?.let { image ->
                    val scale = minOf(1.0, 200.0 / image.width, 100.0 / image.height)
                    // The image is shrunk to fit 200 by 100 points but never enlarged, plus 4
                    // points of space. For example, 400 by 100 pixels gives a scale of 0.5, drawn
                    // at 200 by 50 in a 54-point block. Bytes that ImageIO cannot read drop the
                    // element.
                    blocks += Block(image.height * scale + 4) { y ->
                        drawImage(image, 0, y.toInt(), (image.width * scale).toInt(), (image.height * scale).toInt(), null)
                    }
                }
                is PrintElement.Barcode -> {
                    // Asking for size 0 by 0 returns the matrix at its natural size. Each module
                    // is then sized so the code spans 72 points, one inch; for example, 29 modules
                    // give about 2.48 points each.
                    val matrix = QRCodeWriter().encode(element.data, BarcodeFormat.QR_CODE, 0, 0)
                    val module = 72.0 / matrix.width
                    blocks += Block(76.0) { y ->
                        for (x in 0 until matrix.width) for (row in 0 until matrix.height) {
                            if (matrix.get(x, row)) fill(Rectangle2D.Double(x * module, y + 2 + row * module, module, module))
                        }
                    }
                }
                PrintElement.PageBreak -> blocks += null
            }
        }
        metrics.dispose()
        val result = mutableListOf<MutableList<Block>>(mutableListOf())
        var used = 0.0
        for (block in blocks) {
            // A block starts a new page when it would overflow and the page already holds
            // something, so a block taller than the page sits alone on one page. For example,
            // 14-point lines on a 720-point page fit 51 lines (714 points), and the 52nd goes to
            // the next page.
            if (block == null || (used + block.height > height && result.last().isNotEmpty())) {
                result += mutableListOf<Block>()
                used = 0.0
            }
            if (block != null) {
                result.last() += block
                used += block.height
            }
        }
        // Empty pages, from a break at the start or two breaks in a row, are dropped, but at least
        // one page always remains.
        pages = result.filter { it.isNotEmpty() }.ifEmpty { listOf(emptyList()) }
    }

    /** Draws page [index] with its top left corner at the graphics' origin. */
    fun draw(g: Graphics2D, index: Int) {
        g.color = Color.BLACK
        var y = 0.0
        for (block in pages[index]) {
            block.draw(g, y)
            y += block.height
        }
    }

    /**
     * Returning NO_SUCH_PAGE past the last page tells the print system to stop asking. The copied
     * graphics keeps the translate to the printable area off the caller's object.
     */
    override fun print(graphics: java.awt.Graphics, pageFormat: PageFormat, pageIndex: Int): Int {
        if (pageIndex >= pages.size) return Printable.NO_SUCH_PAGE
        val g = graphics.create() as Graphics2D
        g.translate(pageFormat.imageableX, pageFormat.imageableY)
        draw(g, pageIndex)
        g.dispose()
        return Printable.PAGE_EXISTS
    }

    private companion object {
        fun font(bold: Boolean, large: Boolean) =
            Font(Font.SANS_SERIF, if (bold || large) Font.BOLD else Font.PLAIN, if (large) 16 else 10)

        /** Splits [text] into lines no wider than [width], breaking between words. */
        fun wrap(text: String, width: Double, measure: (String) -> Double): List<String> =
            text.lines().flatMap { paragraph ->
                val lines = mutableListOf<String>()
                var current = ""
                for (word in paragraph.split(' ')) {
                    val candidate = if (current.isEmpty()) word else "$current $word"
                    // A word moves to a new line only when the current line already has text, so a
                    // single word wider than width stays whole on its own line. For example, "a b
                    // c" with room for three characters gives "a b" and "c".
                    if (measure(candidate) > width && current.isNotEmpty()) {
                        lines += current
                        current = word
                    } else {
                        current = candidate
                    }
                }
                lines + current
            }
    }
}
