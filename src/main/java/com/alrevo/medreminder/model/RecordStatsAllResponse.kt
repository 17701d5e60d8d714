/*
 * Response mapping each string key to its own RecordStats.
 */
package com.alrevo.medreminder.model

class RecordStatsAllResponse(
    code: Int, message: String?,
    val stats: Map<String, RecordStats>,
) : BaseResponse(code, message)
