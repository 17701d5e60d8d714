/*
 * Response carrying a product's slides and introduction as string lists, with code and message
 * passed to BaseResponse.
 */
package com.alrevo.medreminder.model

class ShopProductDetailResponse(
    code: Int,
    message: String?,
    val slides: List<String>,
    val introduction: List<String>
): BaseResponse(code, message)
