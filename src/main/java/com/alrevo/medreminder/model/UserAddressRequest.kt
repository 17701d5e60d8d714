/*
 * Request body pairing a user id with contact name, phone, area list and address.
 */
package com.alrevo.medreminder.model

data class UserAddressRequest (
    val userId: String,
    val name: String,
    val phone: String,
    val area: List<String>,
    val address: String
)
