/*
 * Points balance reply holding an Int balance, with code and message passed to BaseResponse.
 */
package com.alrevo.medreminder.model

class BonusPointBalanceResponse(code: Int, message: String?, val balance: Int): BaseResponse(code, message)
