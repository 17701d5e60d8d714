/*
 * Captures BaseResponse as a Gson type, the same target as AddOrUpdateDiaryTypeToken.
 */
package com.alrevo.medreminder.model

import com.google.gson.reflect.TypeToken

class AddRecordTypeToken : TypeToken<BaseResponse>() {}
