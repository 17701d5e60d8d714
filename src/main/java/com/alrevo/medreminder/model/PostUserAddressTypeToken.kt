/*
 * Gson type token whose type resolves to BaseResponse for deserializing.
 */
package com.alrevo.medreminder.model

import com.google.gson.reflect.TypeToken

class PostUserAddressTypeToken : TypeToken<BaseResponse>()
