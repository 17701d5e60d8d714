/*
 * Points history reply holding a BonusPointDetail list beside code and message for BaseResponse.
 */
package com.alrevo.medreminder.model

class BonusPointDetailsResponse(code: Int, message: String?, val details: List<BonusPointDetail>): BaseResponse(code, message)
