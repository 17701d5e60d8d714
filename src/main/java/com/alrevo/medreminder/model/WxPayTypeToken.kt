/*
 * Gson type token that resolves to PreWxPayResponse for WxPayDeserializer.
 */
package com.alrevo.medreminder.model

import com.google.gson.reflect.TypeToken

class WxPayTypeToken : TypeToken<PreWxPayResponse>()
