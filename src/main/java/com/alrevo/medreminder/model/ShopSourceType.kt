/*
 * Enumerates the entry points into the shop, each holding a lowercase description string.
 */
package com.alrevo.medreminder.model

enum class ShopSourceType(val description: String) {
    SHOP("shop"),
    MODAL_AD("modalad"), // 广告入口
    PUSH("push"),
    SMS("sms"), // 短信
    CART("cart") // 购物车入口
}
