/*
 * A Gson TypeToken for BaseResponse, which SendBoxMessageDeserializer uses to read message
 * replies.
 */
package com.alrevo.medreminder.model

import com.google.gson.reflect.TypeToken

class SendBoxMessageResponseType : TypeToken<BaseResponse>()
