/*
 * Describes a shop product keyed by an integer sku, with its base price, nullable special and
 * member prices, shipping and a nullable list of specs.
 */
package com.alrevo.medreminder.model

data class ShopProduct(
    val sku: Int,
    val productName: String,
    val price: Double,
    val picture: String?,
    val isAvailable: Boolean, // 是否可用
    val shipping: Shipping,
    val taobaoId: String?,
    val specs: List<SkuSpec>?,
    val specialPrice: Double?,
    val memberPrice: Double?
)
