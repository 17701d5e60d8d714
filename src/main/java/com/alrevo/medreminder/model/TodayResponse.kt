package com.alrevo.medreminder.model

// ReminderAndRecordResponse 是 Reminder 和 Record 的聚合
class TodayResponse(code: Int, message: String?,
                    val reminders: List<ReminderAndRecordResponse>,
                    val otherRecords: List<Record>,
                    val remindersVersion: Int?
) : BaseResponse(code, message)
