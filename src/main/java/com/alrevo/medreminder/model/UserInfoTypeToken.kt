package com.alrevo.medreminder.model

import com.google.gson.reflect.TypeToken

/**
 * Captures UserInfoResponse as a Gson type for UserInfoDeserializer.
 */
class UserInfoTypeToken : TypeToken<UserInfoResponse>()
