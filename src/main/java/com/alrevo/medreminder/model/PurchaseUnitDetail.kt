/*
 * Holds a purchased SKU's line price and original price next to its quantity and specs, and builds
 * the same per-spec quantity label.
 */
package com.alrevo.medreminder.model

data class PurchaseUnitDetail(
    val name: String,
    val sku: Int,
    val picture: String?,
    val unitPrice: Double,
    val amount: Int,
    val specs: List<String>?,
    val price: Double,
    val originalPrice: Double = price
) {
    val amountAndSpecStr: String
        get() {
            return if (specs != null)
                // Without specs the label uses amount, so 3 gives "3个".
                specs.groupBy { it }.values.joinToString(transform = { flavor -> "${flavor[0]}${flavor.size}个" })
            else "${amount}个"
        }
}
