/*
 * Holds one article's fields; cover is the only nullable one.
 */
package com.alrevo.medreminder.model

data class Article(
    val title: String,
    val author: String,
    val link: String,
    val cover: String?,
    val pubTime: Long,
    val isOriginal: Boolean
)
