/*
 * Returns one day's health readings and an optional Diary, all nullable, along with the
 * BaseResponse code and message.
 */
package com.alrevo.medreminder.model

class DayHealthResponse(
    code: Int,
    message: String?, 
    val sp: Int?,
    val dp: Int?,
    val heartRate: Int?,
    val weight: Float?,
    val temperature: Float?,
    val mood: Int?,
    val symptom: String?,
    val diary: Diary?
) : BaseResponse(code, message)
