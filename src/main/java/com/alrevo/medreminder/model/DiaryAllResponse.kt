/*
 * Holds Diary entries keyed by string, returned with the BaseResponse code and message.
 */
package com.alrevo.medreminder.model

class DiaryAllResponse(
    code: Int,
    message: String?, 
    val diary: Map<String, Diary>
) : BaseResponse(code, message)
