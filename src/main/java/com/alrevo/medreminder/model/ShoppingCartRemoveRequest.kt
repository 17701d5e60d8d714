/*
 * Request body naming a cart item to remove by user id, sku and a nullable spec.
 */
package com.alrevo.medreminder.model

data class ShoppingCartRemoveRequest(
    val userId: String,
    val sku: Int,
    val spec: String?
)
