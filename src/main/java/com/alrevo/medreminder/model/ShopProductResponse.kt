/*
 * Response pairing one ShopProduct with its slides and introduction lists, passing code and
 * message to BaseResponse.
 */
package com.alrevo.medreminder.model

class ShopProductResponse(
    code: Int,
    message: String?,
    val product: ShopProduct,
    val slides: List<String>,
    val introduction: List<String>
) : BaseResponse(code, message)
