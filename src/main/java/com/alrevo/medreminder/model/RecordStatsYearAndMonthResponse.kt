/*
 * Response pairing a yearly RecordStats with a monthly one.
 */
package com.alrevo.medreminder.model

class RecordStatsYearAndMonthResponse(
    code: Int, message: String?,
    val year: RecordStats, val month: RecordStats
) : BaseResponse(code, message)
