/*
 * Keeps PlaceOrderResponse readable as a runtime Type for PlaceOrderDeserializer's Gson call.
 */
package com.alrevo.medreminder.model

import com.google.gson.reflect.TypeToken

class PlaceOrderTypeToken : TypeToken<PlaceOrderResponse>()
