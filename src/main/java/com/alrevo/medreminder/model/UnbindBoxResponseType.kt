/*
 * A Gson TypeToken for BaseResponse, which UnbindBoxDeserializer uses to read unbind replies.
 */
package com.alrevo.medreminder.model

import com.google.gson.reflect.TypeToken

class UnbindBoxResponseType : TypeToken<BaseResponse>()
