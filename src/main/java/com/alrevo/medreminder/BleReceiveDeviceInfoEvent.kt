/*
 * Carries the MedBoxInfo that parseDeviceInfo decoded from the box's JSON.
 */
package com.alrevo.medreminder

data class BleReceiveDeviceInfoEvent(val medboxInfo: MedBoxInfo)
