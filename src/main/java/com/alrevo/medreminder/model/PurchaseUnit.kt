/*
 * Describes one purchased SKU with its quantity, unit price and optional specs, and builds a
 * quantity label from them.
 */
package com.alrevo.medreminder.model

data class PurchaseUnit(
    val sku: Int,
    val amount: Int,
    val name: String,
    val unitPrice: Double,
    val picture: String?,
    val specs: List<String>? = null
) {
    val amountAndSpecStr: String
        get() {
            return if (specs != null)
                // Equal specs are grouped in first-seen order, so ["x","y","x"] gives "x2个, y1个",
                // and amount is then ignored.
                specs.groupBy { it }.values.joinToString(transform = { flavor -> "${flavor[0]}${flavor.size}个" })
            else "${amount}个"
        }
}
