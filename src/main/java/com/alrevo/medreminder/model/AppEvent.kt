package com.alrevo.medreminder.model

/**
 * Each constant carries a fixed numeric code, so existing values should not be renumbered.
 */
enum class AppEvent(val code: Int) {
    PUSH_TOKEN_NULL(10001) // Push Token 为空
}
