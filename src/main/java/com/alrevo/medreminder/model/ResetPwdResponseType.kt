/*
 * A Gson TypeToken for BaseResponse, which ResetPwdDeserializer uses to read reset replies.
 */
package com.alrevo.medreminder.model

import com.google.gson.reflect.TypeToken

class ResetPwdResponseType : TypeToken<BaseResponse>()
