@file:JvmName("PersistenceKt")

package com.alrevo.medreminder.model

/**
 * Each FILENAME_ names a separate preferences file and each KEY_ an entry inside it. Renaming one
 * orphans values that are already stored.
 */
const val FILENAME_USER = "user"
const val KEY_USER_ID = "user_id"
const val KEY_BOX_ID = "box_id"
const val KEY_NICKNAME = "nickname"
const val KEY_PORTRAIT = "portrait"

const val FILENAME_CLINIC = "clinic"
const val KEY_CLINIC_PROJECT_ID = "clinicid"
const val KEY_CLINIC_GROUP = "clinicgroup"

const val FILENAME_FLAG = "flag"
const val IS_PAUSE_REMIND_SHOWED = "show_pause_remind"

/**
 * Stored in FILENAME_USER, not in a file of its own.
 */
const val KEY_UNREAD_SYS_MSG_COUNT = "unread_sys_msg_count"

const val FILENAME_BLUETOOTH = "bluetooth"
const val KEY_BLUETOOTH_MAC = "bluetooth_mac"
const val KEY_BLUETOOTH_ENABLE = "bluetooth_enable"

const val FILENAME_CHANNEL = "channel"
const val KEY_CHANNEL = "channel_name"
