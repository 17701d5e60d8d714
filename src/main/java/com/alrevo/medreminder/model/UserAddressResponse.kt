/*
 * Address reply; every address field is nullable, unlike in UserAddressRequest.
 */
package com.alrevo.medreminder.model

class UserAddressResponse(code: Int, message: String?, val name: String?, val phone: String?, val area: List<String>?, val address: String?): BaseResponse(code, message)
