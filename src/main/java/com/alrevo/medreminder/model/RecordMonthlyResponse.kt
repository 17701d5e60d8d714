/*
 * Response whose records nest two string-keyed map levels around each list of Record.
 */
package com.alrevo.medreminder.model

class RecordMonthlyResponse(
    code: Int, message: String?, val records: Map<String, Map<String, List<Record>>>
) : BaseResponse(code, message)
