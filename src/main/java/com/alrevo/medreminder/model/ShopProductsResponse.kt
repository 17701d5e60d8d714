/*
 * Response carrying a list of ShopProduct items, with code and message passed up to BaseResponse.
 */
package com.alrevo.medreminder.model

class ShopProductsResponse(
    code: Int,
    message: String?,
    val products: List<ShopProduct>
) : BaseResponse(code, message)
