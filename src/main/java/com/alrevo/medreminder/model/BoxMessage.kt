/*
 * Message item whose isRead is a var, so it can change after construction.
 */
package com.alrevo.medreminder.model

data class BoxMessage(
    val messageId: Int,
    val content: String,
    val source: Int, // 0:系统消息 1:普通消息
    var isRead: Boolean,
    val createTime: String
)
