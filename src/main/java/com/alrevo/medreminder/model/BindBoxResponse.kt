/*
 * Box binding reply; every box field is nullable, and code and message go to BaseResponse.
 */
package com.alrevo.medreminder.model

class BindBoxResponse(code: Int, message: String?,
    val boxId: String?,
    val model: String?,
    val clinicalGroup: String?,
    val isOnline: Boolean?,
    val lastOnline: String?,
    val bindTime: String?,
    val bindDays: Long?
): BaseResponse(code, message)
