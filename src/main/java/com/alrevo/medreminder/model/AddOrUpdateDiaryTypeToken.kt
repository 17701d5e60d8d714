/*
 * Captures BaseResponse as a Gson type for AddOrUpdateDiaryDeserializer.
 */
package com.alrevo.medreminder.model

import com.google.gson.reflect.TypeToken

class AddOrUpdateDiaryTypeToken : TypeToken<BaseResponse>() {}
