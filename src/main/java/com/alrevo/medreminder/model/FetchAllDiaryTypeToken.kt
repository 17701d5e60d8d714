/*
 * Captures DiaryAllResponse as a reflected Type for Gson deserialization.
 */
package com.alrevo.medreminder.model

import com.google.gson.reflect.TypeToken

class FetchAllDiaryTypeToken: TypeToken<DiaryAllResponse>() { }
