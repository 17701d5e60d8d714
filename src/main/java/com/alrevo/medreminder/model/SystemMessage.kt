/*
 * Holds one system message with its title, content, url, creation time as a string, read flag and
 * id.
 */
package com.alrevo.medreminder.model

data class SystemMessage(
    val title: String,
    val content: String,
    val url: String,
    val createTime: String,
    val isRead: Boolean,
    val id: String
)
