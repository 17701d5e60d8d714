/*
 * Request body pairing a user id with one CartProductRequest for the shopping cart.
 */
package com.alrevo.medreminder.model

data class ShoppingCartRequest(
    val userId: String,
    val product: CartProductRequest
)
