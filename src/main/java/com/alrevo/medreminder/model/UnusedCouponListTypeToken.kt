/*
 * Exposes CouponListResponse as a runtime Type for UnusedCouponListDeserializer's Gson call.
 */
package com.alrevo.medreminder.model

import com.google.gson.reflect.TypeToken

class UnusedCouponListTypeToken : TypeToken<CouponListResponse>()
