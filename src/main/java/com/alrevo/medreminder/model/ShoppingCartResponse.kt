/*
 * Response listing the cart's PurchaseUnit entries and a total price, with code and message passed
 * to BaseResponse.
 */
package com.alrevo.medreminder.model

class ShoppingCartResponse(
    code: Int,
    message: String?,
    val products: List<PurchaseUnit>,
    val totalPrice: Double
): BaseResponse(code, message)
