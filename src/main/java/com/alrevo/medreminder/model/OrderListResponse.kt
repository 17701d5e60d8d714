/*
 * Passes code and message to BaseResponse and adds the list of orders.
 */
package com.alrevo.medreminder.model

class OrderListResponse constructor(
    code: Int, message: String?, val orders :List<OrderDetail>
):BaseResponse(code, message)
