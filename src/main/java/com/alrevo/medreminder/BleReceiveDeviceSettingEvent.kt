/*
 * Carries a MedBoxSetting, which parseDeviceSetting builds from five bytes.
 */
package com.alrevo.medreminder

data class BleReceiveDeviceSettingEvent(val setting: MedBoxSetting)
