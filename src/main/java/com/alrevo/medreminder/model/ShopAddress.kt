/*
 * Holds a shop's contact name, phone and address split into area parts and a street part.
 */
package com.alrevo.medreminder.model

data class ShopAddress(
    val name: String,
    val phone: String,
    val area: List<String>,
    val address: String
) {
    val addressStr: String get() {
        // Area parts are joined with no separator before the address, e.g. ["A","B"] and "C" give
        // "ABC".
        return area.joinToString(separator = "") + address
    }
}
