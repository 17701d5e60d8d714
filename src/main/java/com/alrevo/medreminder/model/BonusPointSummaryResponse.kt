/*
 * Points task reply splitting BonusPointTaskSummary entries into daily and once lists.
 */
package com.alrevo.medreminder.model

class BonusPointSummaryResponse(code: Int, message: String?,
    val daily: List<BonusPointTaskSummary>,
    val once: List<BonusPointTaskSummary>): BaseResponse(code, message)
