/* Stand-in for linchaolong's ImagePicker (com.linchaolong.android.imagepicker), which no registry serves: the crop settings. */
package com.linchaolong.android.imagepicker.cropper

class CropImage {
    class ActivityBuilder {
        var requestedWidth = 0
        var requestedHeight = 0
        var aspectRatioX = 1
        var aspectRatioY = 1

        /**
         * Argument ignored here; the library's builder stores it as an option.
         */
        fun setMultiTouchEnabled(multiTouchEnabled: Boolean) = this
        fun setGuidelines(guidelines: CropImageView.Guidelines) = this
        fun setCropShape(cropShape: CropImageView.CropShape) = this
        fun setRequestedSize(width: Int, height: Int) = apply { requestedWidth = width; requestedHeight = height }
        fun setAspectRatio(x: Int, y: Int) = apply { aspectRatioX = x; aspectRatioY = y }
    }
}
