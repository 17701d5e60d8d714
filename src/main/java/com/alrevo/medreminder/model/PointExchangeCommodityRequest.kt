/*
 * Request body for exchanging points for a commodity; qq and wechat are optional.
 */
package com.alrevo.medreminder.model

data class PointExchangeCommodityRequest(
        val userId: String,
        val commodity: Int,
        val name: String,
        val phone: String,
        val address: String,
        val qq: String?,
        val wechat: String?
)
