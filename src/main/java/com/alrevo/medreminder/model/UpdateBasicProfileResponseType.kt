/*
 * A Gson TypeToken for BaseResponse, which UpdateBasicProfileDeserializer uses to read profile
 * replies.
 */
package com.alrevo.medreminder.model

import com.google.gson.reflect.TypeToken

class UpdateBasicProfileResponseType : TypeToken<BaseResponse>()
