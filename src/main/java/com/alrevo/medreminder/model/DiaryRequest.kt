/*
 * Diary payload where content can be reassigned and the pictures list allows null slots.
 */
package com.alrevo.medreminder.model

data class DiaryRequest(
    val date: String,
    var content: String,
    val pictures: MutableList<String?>
)
