/*
 * Data class naming a product by sku, with an amount and optional spec strings.
 */
package com.alrevo.medreminder.model

data class CartProductRequest (
    val sku: Int,
    val amount: Int,
    val specs: List<String>?
)
