/* Stand-in for ZXingLite 1.x (com.king.zxing), which no registry serves: see CaptureHelper. */
package com.king.zxing

interface OnCaptureCallback {
    /** Gets each decoded text; returning true tells the helper the result is handled. */
    fun onResultCallback(result: String): Boolean
}
