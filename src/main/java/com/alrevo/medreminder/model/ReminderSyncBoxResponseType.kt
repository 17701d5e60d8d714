/*
 * A Gson TypeToken for BaseResponse, which ReminderSyncBoxDeserializer uses to read sync replies.
 */
package com.alrevo.medreminder.model

import com.google.gson.reflect.TypeToken

class ReminderSyncBoxResponseType : TypeToken<BaseResponse>()
