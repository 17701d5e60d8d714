/*
 * A Gson TypeToken for BaseResponse, which RemoveReminderDeserializer uses to read remove replies.
 */
package com.alrevo.medreminder.model

import com.google.gson.reflect.TypeToken

class RemoveReminderResponseType : TypeToken<BaseResponse>()
