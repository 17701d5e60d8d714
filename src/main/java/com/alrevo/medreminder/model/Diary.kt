/*
 * Holds a diary entry's text and pictures, which can be turned into a DiaryRequest dated through
 * dateToStr.
 */
package com.alrevo.medreminder.model

import com.alrevo.medreminder.util.dateToStr
import java.util.Date

/**
 * In toDiaryRequest, four pictures keep only the first three, while one picture gives [p0, null,
 * null].
 */
data class Diary(
    val content: String,
    val pictures: List<String>
) {
    // Always three picture slots; unused slots stay null
    fun toDiaryRequest(date: Date) = DiaryRequest(
        date = dateToStr(date),
        content = content,
        pictures = MutableList<String?>(3) { null }.also { arr ->
            pictures.take(3).mapIndexed { i, uri -> arr[i] = uri }
        }
    )
}
