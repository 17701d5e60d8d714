/*
 * Parses a coupon-list body into a CouponListResponse through the injected Gson, using
 * UnusedCouponListTypeToken for the target type.
 */
package com.alrevo.medreminder.model

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import java.io.Reader

class UnusedCouponListDeserializer(
        private val gson: Gson
) : ResponseDeserializable<CouponListResponse> {
    override fun deserialize(reader: Reader): CouponListResponse {
        return gson.fromJson(reader, UnusedCouponListTypeToken().type)
    }
}
