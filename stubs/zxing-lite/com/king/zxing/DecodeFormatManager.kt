/* Stand-in for ZXingLite 1.x (com.king.zxing), which no registry serves: the format sets it decodes. */
package com.king.zxing

import com.google.zxing.BarcodeFormat

object DecodeFormatManager {
    val QR_CODE_FORMATS: Set<BarcodeFormat> = setOf(BarcodeFormat.QR_CODE)
    val PRODUCT_FORMATS: Set<BarcodeFormat> = setOf(
        BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8,
        BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED
    )
}
