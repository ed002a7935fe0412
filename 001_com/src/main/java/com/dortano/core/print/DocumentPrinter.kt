/*
 * Maps each document type to the preference key that names its printer, and exports lists of print
 * elements to a PDF file. The export lays each list out with PageLayout on letter pages inside a
 * half-inch margin. It renders every page to a grayscale image at 150 dpi and embeds that image as
 * the whole PDF page, so the file shows the same layout a system printer gets.
 */
package com.dortano.core.print

import com.dortano.core.model.DocumentType
import com.dortano.core.preferences.PreferenceManager
import dev.zacsweers.metro.Inject
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.io.files.Path
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory

/** Picks the printer for each kind of document and writes documents to PDF files. */
@Inject
class DocumentPrinter(
    private val preferences: PreferenceManager,
) : com.dortano.core.settings.DocumentPrinter {

    /**
     * Returns whatever preferences.string gives for the key chosen below; the when covers every
     * DocumentType, so each one has a key.
     */
    override suspend fun printerNameFor(type: DocumentType): String? = preferences.string(
        when (type) {
            DocumentType.RECEIPT -> "printer"
            DocumentType.LABEL -> "label_printer"
            DocumentType.DOCUMENT -> "bol_printer"
        },
    )

    /** Writes [documents] to one PDF file at [destination], each document starting on a new page. */
    suspend fun exportDocuments(title: String, documents: List<List<PrintElement>>, destination: Path) =
        withContext(Dispatchers.IO) {
            PDDocument().use { pdf ->
                pdf.documentInformation.title = title
                val size = PDRectangle.LETTER
                for (elements in documents) {
                    // Each document gets its own layout, so it starts on a fresh page. The
                    // printable area is 612 by 792 points less 36 on each side, which is 540 by
                    // 720, and an empty list still yields one blank page.
                    val layout = PageLayout(elements, size.width - 2.0 * MARGIN, size.height - 2.0 * MARGIN)
                    for (index in 0 until layout.pageCount) {
                        // Pages are drawn at 150 dpi with the same layout the system printers get.
                        val image = BufferedImage((size.width * SCALE).toInt(), (size.height * SCALE).toInt(), BufferedImage.TYPE_BYTE_GRAY)
                        val g = image.createGraphics()
                        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
                        // A new grayscale image is all zeros, which is black, so the page is
                        // painted white before anything is drawn.
                        g.color = java.awt.Color.WHITE
                        g.fillRect(0, 0, image.width, image.height)
                        // Scaling first makes the translate below count in points, so 36 points
                        // becomes 75 pixels and the letter page fills 1275 by 1650 pixels.
                        g.scale(SCALE, SCALE)
                        g.translate(MARGIN, MARGIN)
                        layout.draw(g, index)
                        g.dispose()
                        val page = PDPage(size)
                        pdf.addPage(page)
                        PDPageContentStream(pdf, page).use {
                            // The image is stretched over the whole page, margins included,
                            // because the margins were drawn into it.
                            it.drawImage(LosslessFactory.createFromImage(pdf, image), 0f, 0f, size.width, size.height)
                        }
                    }
                }
                pdf.save(destination.toString())
            }
        }

    private companion object {
        const val MARGIN = 36.0
        const val SCALE = 150.0 / 72.0
    }
}
