/*
 * User profile reply; only nickname and the integer sms field are non-null.
 */
package com.alrevo.medreminder.model

class UserInfoResponse(code: Int, message: String?, val userid: String?, val nickname: String, val portrait: String?, val phone: String?, val sms: Int) : BaseResponse(code, message)
