/*
 * Message list reply; code and message are handed to BaseResponse.
 */
package com.alrevo.medreminder.model

class BoxMessageResponse(code: Int, message: String?, val messages: List<BoxMessage>): BaseResponse(code, message)
