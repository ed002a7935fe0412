package com.dortano.core.barcode

import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.client.j2se.BufferedImageLuminanceSource
import com.google.zxing.common.HybridBinarizer
import dev.zacsweers.metro.Inject
import java.io.File
import java.io.IOException
import javax.imageio.ImageIO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.io.files.Path

enum class BarcodeFormat(val zxing: com.google.zxing.BarcodeFormat) {
    PDF417(com.google.zxing.BarcodeFormat.PDF_417),
    QR_CODE(com.google.zxing.BarcodeFormat.QR_CODE),
}

sealed interface BarcodeDecodeResult {
    data class Success(val data: String) : BarcodeDecodeResult

    data class Failure(val reason: FailureReason) : BarcodeDecodeResult

    enum class FailureReason { NoBarcode, UnreadableImage }
}

/** Reads a barcode from a picture, such as the back of a driver's license. */
@Inject
class BarcodeDecoder {
    suspend fun decodeBarcode(path: Path, format: BarcodeFormat): BarcodeDecodeResult = withContext(Dispatchers.IO) {
        val image = try {
            ImageIO.read(File(path.toString()))
        } catch (_: IOException) {
            null
        } ?: return@withContext BarcodeDecodeResult.Failure(BarcodeDecodeResult.FailureReason.UnreadableImage)
        val bitmap = BinaryBitmap(HybridBinarizer(BufferedImageLuminanceSource(image)))
        val hints = mapOf(
            DecodeHintType.POSSIBLE_FORMATS to listOf(format.zxing),
            DecodeHintType.TRY_HARDER to true,
        )
        try {
            BarcodeDecodeResult.Success(MultiFormatReader().decode(bitmap, hints).text)
        } catch (_: NotFoundException) {
            BarcodeDecodeResult.Failure(BarcodeDecodeResult.FailureReason.NoBarcode)
        } catch (_: com.google.zxing.ReaderException) {
            BarcodeDecodeResult.Failure(BarcodeDecodeResult.FailureReason.NoBarcode)
        }
    }
}
