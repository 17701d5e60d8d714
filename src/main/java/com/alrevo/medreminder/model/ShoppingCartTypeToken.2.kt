package com.alrevo.medreminder.model

import com.google.gson.reflect.TypeToken

/**
 * Captures ShoppingCartResponse as a runtime Type for Gson's fromJson.
 */
class ShoppingCartTypeToken : TypeToken<ShoppingCartResponse>()
