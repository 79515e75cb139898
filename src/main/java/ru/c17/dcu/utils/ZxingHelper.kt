/*
 * Renders text as a QR code bitmap: ZXing's QRCodeWriter builds a bit matrix, and its set bits
 * become black pixels and the rest white in an RGB_565 bitmap. If encoding throws WriterException,
 * the error is logged and a blank bitmap of the requested size comes back.
 */
package ru.c17.dcu.utils

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter

class ZxingHelper {
    companion object{
        fun encodeToQrCode(text: String, width: Int, height: Int): Bitmap {
            val writer = QRCodeWriter()
            return try {
                val bitMatrix = writer.encode(text, BarcodeFormat.QR_CODE, width, height)
                // The bitmap takes the matrix size, which can differ from the requested width and
                // height.
                val bmp =
                    Bitmap.createBitmap(bitMatrix.width, bitMatrix.height, Bitmap.Config.RGB_565)
                for (x in 0 until bitMatrix.width) {
                    for (y in 0 until bitMatrix.height) {
                        bmp.setPixel(x, y, if (bitMatrix[x, y]) Color.BLACK else Color.WHITE)
                    }
                }
                return bmp
            } catch (e: WriterException) {
                e.printStackTrace()
                Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
            }

        }
    }

}
