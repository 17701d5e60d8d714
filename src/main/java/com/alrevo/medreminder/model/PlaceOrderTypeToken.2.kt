package com.alrevo.medreminder.model

import com.google.gson.reflect.TypeToken

/**
 * Subclassed so Gson keeps the generic type PlaceOrderResponse at runtime.
 */
class PlaceOrderTypeToken : TypeToken<PlaceOrderResponse>()
