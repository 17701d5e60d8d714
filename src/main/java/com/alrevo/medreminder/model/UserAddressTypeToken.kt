/*
 * Exposes UserAddressResponse as a runtime Type for UserAddressDeserializer's Gson call.
 */
package com.alrevo.medreminder.model

import com.google.gson.reflect.TypeToken

class UserAddressTypeToken : TypeToken<UserAddressResponse>()
