/*
 * Checks the barcode package's parsers and BarcodeDecoder directly, with no database or device.
 * One sample license text serves three purposes: parsing, scan decoding, and the payload of a
 * generated PDF417 image. Scan decoding sorts text into a license, a printed id or an error, while
 * parseBarcode accepts customer codes only.
 */
package com.dortano.core.devices

import com.dortano.core.barcode.BarcodeDecodeResult
import com.dortano.core.barcode.BarcodeDecoder
import com.dortano.core.barcode.BarcodeFormat
import com.dortano.core.barcode.BarcodeResult
import com.dortano.core.barcode.LicenseParseResult
import com.dortano.core.barcode.decodeScan
import com.dortano.core.barcode.idBarcode
import com.dortano.core.barcode.parseBarcode
import com.dortano.core.barcode.parseDriversLicense
import com.dortano.core.model.CustomerId
import com.dortano.core.model.DriversLicense
import com.dortano.core.model.TicketId
import com.google.zxing.client.j2se.MatrixToImageWriter
import com.google.zxing.pdf417.PDF417Writer
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.LocalDate
import kotlinx.io.files.Path

/** Driver's license barcodes (AAMVA), scanned id barcodes and PDF417 pictures of a license's back. */
class BarcodeTest {
    /**
     * The postal code field holds nine digits and trailing spaces; the expected license has only
     * 91760, so an all-zero extension is dropped.
     */
    private val license = "@\n\u001e\rANSI 636014080102DL00410279ZC03200024DLDAQD1234567\nDCSPUBLIC\nDACJOHN\nDADQUINCY\n" +
        "DBD08242015\nDBB01311970\nDBA01312030\nDAG123 MAIN STREET\nDAIANYTOWN\nDAJCA\nDAK917600000  \nDCGUSA\n"

    @Test
    fun `licenses of current and version 1 cards are read, other text is not a license`() {
        // Dates in this card layout are month first and become LocalDate values.
        val current = assertIs<LicenseParseResult.Success>(parseDriversLicense(license)).license
        assertEquals(
            DriversLicense("PUBLIC", "JOHN", "QUINCY", "D1234567", "123 MAIN STREET", null, "ANYTOWN", "CA", "91760", "USA",
                LocalDate(1970, 1, 31), LocalDate(2030, 1, 31)),
            current,
        )
        // In this layout the full name sits in one comma-separated field and dates are year first;
        // a nine-digit postal code comes back as ZIP+4 with a hyphen.
        val v1 = "@\n\u001e\rANSI 6360100102DL00390187DLDAQ0123456789ABC\nDAAPUBLIC,JOHN,Q\nDAK902231234\nDBA20300131\nDBB19700131\n"
        val old = assertIs<LicenseParseResult.Success>(parseDriversLicense(v1)).license
        assertEquals(listOf("PUBLIC", "JOHN", "Q", "90223-1234"), listOf(old.familyName, old.firstName, old.middleNames, old.addressPostalCode))
        assertEquals(LocalDate(1970, 1, 31), old.dateOfBirth)
        // Text without the license header is a Failure, not an exception.
        assertIs<LicenseParseResult.Failure>(parseDriversLicense("hello"))
    }

    @Test
    fun `a scan is a license, a printed id or an error, and customer codes are checked`() {
        val ticket = TicketId()
        // An id printed by idBarcode decodes back to the same ticket id.
        assertEquals(BarcodeResult.BarcodeSuccess(ticket), decodeScan(idBarcode(ticket)))
        assertIs<DriversLicense>(assertIs<BarcodeResult.BarcodeSuccess>(decodeScan(license)).value)
        // Bare digits are neither a license nor a printed id.
        assertIs<BarcodeResult.BarcodeError>(decodeScan("12345678"))
        val customer = CustomerId()
        assertEquals(BarcodeResult.CustomerCode(customer), parseBarcode(idBarcode(customer)))
        // parseBarcode only takes customer codes; a valid ticket code is Invalid there.
        assertIs<BarcodeResult.Invalid>(parseBarcode(idBarcode(ticket)))
    }

    @Test
    fun `the PDF417 on a picture of a license back is decoded`() = runBlocking {
        val folder = createTempDirectory("license").toFile()
        val back = File(folder, "back.png")
        // ZXing writes the license text as a 900 × 300 PDF417 image, saved as PNG.
        ImageIO.write(MatrixToImageWriter.toBufferedImage(PDF417Writer().encode(license, com.google.zxing.BarcodeFormat.PDF_417, 900, 300)), "png", back)
        // An all-black image reads but holds no barcode.
        val blank = File(folder, "blank.png").also { ImageIO.write(BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", it) }
        // A text file with a .png name cannot be read as an image, which is a different failure
        // from NoBarcode.
        val broken = File(folder, "broken.png").also { it.writeText("not an image") }
        val decoder = BarcodeDecoder()

        assertEquals(BarcodeDecodeResult.Success(license), decoder.decodeBarcode(Path(back.path), BarcodeFormat.PDF417))
        assertEquals(BarcodeDecodeResult.Failure(BarcodeDecodeResult.FailureReason.NoBarcode), decoder.decodeBarcode(Path(blank.path), BarcodeFormat.PDF417))
        assertEquals(BarcodeDecodeResult.Failure(BarcodeDecodeResult.FailureReason.UnreadableImage), decoder.decodeBarcode(Path(broken.path), BarcodeFormat.PDF417))
        folder.deleteRecursively()
    }
}
