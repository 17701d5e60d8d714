/* Stand-in for linchaolong's ImagePicker (com.linchaolong.android.imagepicker), which no registry serves: the crop options. */
package com.linchaolong.android.imagepicker.cropper

class CropImageView {
    enum class Guidelines { OFF, ON_TOUCH, ON }
    enum class CropShape { RECTANGLE, OVAL }
}
