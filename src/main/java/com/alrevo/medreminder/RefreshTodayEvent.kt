package com.alrevo.medreminder

/**
 * Has no fields, so only its type tells a receiver what to do.
 */
class RefreshTodayEvent
