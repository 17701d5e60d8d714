/*
 * Keeps the signed-in user, the linked box, the clinic project, a one-time prompt flag, the
 * Bluetooth device and a channel name in separate private SharedPreferences files, each named by a
 * FILENAME_ constant. Every write opens an editor, puts its values and calls apply(), which writes
 * to disk in the background while later reads in the same process already see the new values.
 * Reads fall back to an empty string, false or 0 when a key was never saved. Logging out through
 * removeUserInfo wipes the user and Bluetooth files but leaves the clinic, flag and channel files
 * as they are.
 */
package com.alrevo.medreminder.model

import android.app.Activity
import android.content.Context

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
 * This key has no file of its own; its getter and setter store it in FILENAME_USER, so
 * removeUserInfo also resets it to 0.
 */
const val KEY_UNREAD_SYS_MSG_COUNT = "unread_sys_msg_count"

const val FILENAME_BLUETOOTH = "bluetooth"
const val KEY_BLUETOOTH_MAC = "bluetooth_mac"
const val KEY_BLUETOOTH_ENABLE = "bluetooth_enable"

const val FILENAME_CHANNEL = "channel"
const val KEY_CHANNEL = "channel_name"

object Persistence {

    /**
     * All four values go into one editor and one apply(), so they are stored together rather than
     * one key at a time.
     */
    fun saveUserInfo(context: Context, userId: String, nickname: String, portrait: String, boxId: String) {
        val preferences = context.getSharedPreferences(FILENAME_USER, Context.MODE_PRIVATE)
        preferences.edit().run {
            putString(KEY_USER_ID, userId)
            putString(KEY_BOX_ID, boxId)
            putString(KEY_NICKNAME, nickname)
            putString(KEY_PORTRAIT, portrait)
            apply()
        }
    }

    /**
     * The box id is left out of the result; callers needing it use getUserAndBox. The !! does not
     * throw for a missing key, because getString then returns the given empty default.
     */
    fun getUserInfo(context: Context): Triple<String, String, String> {
        val preferences = context.getSharedPreferences(FILENAME_USER, Context.MODE_PRIVATE)
        val userId = preferences.getString(KEY_USER_ID, "")!!
        val nickname = preferences.getString(KEY_NICKNAME, "")!!
        val portrait = preferences.getString(KEY_PORTRAIT, "")!!
        return Triple(userId, nickname, portrait)
    }

    /**
     * clear() drops every key in the user file, including the box id and unread count, and the
     * Bluetooth MAC and enable flag go back to their defaults.
     */
    fun removeUserInfo(context: Context) {
        val preferences = context.getSharedPreferences(FILENAME_USER, Context.MODE_PRIVATE)
        preferences.edit().run {
            clear()
            apply()
        }
        val bluetoothPreferences = context.getSharedPreferences(FILENAME_BLUETOOTH, Context.MODE_PRIVATE)
        bluetoothPreferences.edit().run {
            clear()
            apply()
        }
    }

    /**
     * Only the Context part of the Activity is used; it returns an empty string when no user has
     * been saved.
     */
    fun getUserId(context: Activity): String {
        val preferences = context.getSharedPreferences(FILENAME_USER, Context.MODE_PRIVATE)
        return preferences.getString(KEY_USER_ID, "")!!
    }

    fun getUserAndBox(context: Activity): Pair<String, String> {
        val preferences = context.getSharedPreferences(FILENAME_USER, Context.MODE_PRIVATE)
        val userId = preferences.getString(KEY_USER_ID, "")!!
        val boxId = preferences.getString(KEY_BOX_ID, "")!!
        return Pair(userId, boxId)
    }

    fun saveClinicProject(context: Activity, clinicProjectId: String, clinicGroup: String) {
        val preferences = context.getSharedPreferences(FILENAME_CLINIC, Context.MODE_PRIVATE)
        preferences.edit().run {
            putString(KEY_CLINIC_PROJECT_ID, clinicProjectId)
            putString(KEY_CLINIC_GROUP, clinicGroup)
            apply()
        }
    }

    fun removeClinicProject(context: Activity) {
        val preferences = context.getSharedPreferences(FILENAME_CLINIC, Context.MODE_PRIVATE)
        preferences.edit().run {
            clear()
            apply()
        }
    }

    /**
     * The nullable return comes from getString, but with the empty default a missing project id
     * yields an empty string.
     */
    fun getClinicProjectId(context: Activity): String? {
        val preferences = context.getSharedPreferences(FILENAME_CLINIC, Context.MODE_PRIVATE)
        return preferences.getString(KEY_CLINIC_PROJECT_ID, "")
    }

    /**
     * Only the box id key is replaced; userId, nickname and portrait keep their stored values.
     */
    fun updateBoxId(context: Context, boxId: String) {
        val preferences = context.getSharedPreferences(FILENAME_USER, Context.MODE_PRIVATE)
        preferences.edit().run {
            putString(KEY_BOX_ID, boxId)
            apply()
        }
    }

    /**
     * Stays false until setIsPauseRemindShowed runs; nothing in this object resets it, and
     * removeUserInfo does not touch this file.
     */
    fun getIsPauseRemindShowed(context: Context): Boolean {
        return context.getSharedPreferences(FILENAME_FLAG, Context.MODE_PRIVATE).getBoolean(IS_PAUSE_REMIND_SHOWED, false)
    }

    fun setIsPauseRemindShowed(context: Context) {
        context.getSharedPreferences(FILENAME_FLAG, Context.MODE_PRIVATE).edit().run {
            putBoolean(IS_PAUSE_REMIND_SHOWED, true)
            apply()
        }
    }

    fun getUnreadSysMsgCount(context: Activity): Int {
        val preferences = context.getSharedPreferences(FILENAME_USER, Context.MODE_PRIVATE)
        return preferences.getInt(KEY_UNREAD_SYS_MSG_COUNT, 0)
    }

    fun saveUnreadSysMsgCount(context: Activity, count: Int) {
        val preferences = context.getSharedPreferences(FILENAME_USER, Context.MODE_PRIVATE)
        preferences.edit().run {
            putInt(KEY_UNREAD_SYS_MSG_COUNT, count)
            apply()
        }
    }

    /**
     * An empty string means no device has been saved yet, or that removeUserInfo has cleared it.
     */
    fun getBluetoothMac(context: Activity): String? {
        val preferences = context.getSharedPreferences(FILENAME_BLUETOOTH, Context.MODE_PRIVATE)
        return preferences.getString(KEY_BLUETOOTH_MAC, "")
    }

    fun updateBluetoothMac(context: Activity, mac: String) {
        val preferences = context.getSharedPreferences(FILENAME_BLUETOOTH, Context.MODE_PRIVATE)
        preferences.edit().run {
            putString(KEY_BLUETOOTH_MAC, mac)
            apply()
        }
    }

    fun getBluetoothEnable(context: Activity): Boolean {
        val preferences = context.getSharedPreferences(FILENAME_BLUETOOTH, Context.MODE_PRIVATE)
        return preferences.getBoolean(KEY_BLUETOOTH_ENABLE, false)
    }

    fun updateBluetoothEnable(context: Activity, enable: Boolean) {
        val preferences = context.getSharedPreferences(FILENAME_BLUETOOTH, Context.MODE_PRIVATE)
        preferences.edit().run {
            putBoolean(KEY_BLUETOOTH_ENABLE, enable)
            apply()
        }
    }

    fun getChannel(context: Activity): String? {
        val preferences = context.getSharedPreferences(FILENAME_CHANNEL, Context.MODE_PRIVATE)
        return preferences.getString(KEY_CHANNEL, "")
    }

    /**
     * Passing null to putString removes the key, so a later getChannel returns the empty default.
     */
    fun updateChannel(context: Activity, channelName: String?) {
        context.getSharedPreferences(FILENAME_CHANNEL, Context.MODE_PRIVATE).edit().run {
            putString(KEY_CHANNEL, channelName)
            apply()
        }
    }
}
