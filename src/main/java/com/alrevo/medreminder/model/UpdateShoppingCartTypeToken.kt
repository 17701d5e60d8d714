/*
 * Gson type token that resolves to ShoppingCartResponse for UpdateShoppingCartDeserializer.
 */
package com.alrevo.medreminder.model

import com.google.gson.reflect.TypeToken

class UpdateShoppingCartTypeToken : TypeToken<ShoppingCartResponse>()
