package com.alrevo.medreminder

import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import java.util.UUID

/**
 * Characters 4..7 of the canonical string, which for a UUID built on the Bluetooth base UUID are
 * the four hex digits of its 16-bit short form.
 */
fun UUID.compactStr(): String {
    val str = toString()
    return str.slice(4..7)
}

const val MTU_SIZE = 183

/**
 * Example: 400 bytes with segmentSize 183 gives frames of 183, 183 and 34 bytes, then "END". Empty
 * input yields only "END".
 */
fun segmentBleDataFrame(json: String, segmentSize: Int): List<ByteArray> {
    // Splits the UTF-8 bytes into segments and appends an "END" marker frame
    val byteArray = json.toByteArray()
    val mutableList = mutableListOf<ByteArray>()
    // Stepping by segmentSize and taking at most that many bytes from each start means the last
    // frame may be shorter.
    for (i in 0..byteArray.lastIndex step segmentSize) {
        byteArray.slice(i until byteArray.size).take(segmentSize).toByteArray()
            .let { mutableList.add(it) }
    }
    mutableList.add("END".toByteArray())
    return mutableList.toList()
}

/**
 * Needs at least four bytes or indexing throws. Bytes 01 02 00 00 give 0x0201 = 513.
 */
fun parseBleTimestamp(bytes: ByteArray): Long {
    val intArr = bytes.map {
        // Masking stops negative bytes from sign-extending before the shifts.
        it.toInt() and 0xFF
    }
    // Little-endian 32-bit value
    return (intArr[3].shl(24) + intArr[2].shl(16) + intArr[1].shl(8) + intArr[0]).toLong()
}

/**
 * Expects five bytes in a fixed order. If any one is missing, the whole setting is null, not
 * partly filled.
 */
fun parseDeviceSetting(bytes: ByteArray): MedBoxSetting? {
    val intArr = bytes.map {
        it.toInt() and 0xFF
    }
    val wifiSwitchIntVal = intArr.getOrNull(0) ?: return null
    val wifiNetTypeIntVal = intArr.getOrNull(1) ?: return null
    // Only a value of exactly 1 counts as on. Any other value means off.
    val soundSwitchIsOn = intArr.getOrNull(2)?.let {
        it == 1
    } ?: return null
    val treatSwitchIsOn = intArr.getOrNull(3)?.let {
        it == 1
    } ?: return null
    val treatNetTypeIntVal = intArr.getOrNull(4) ?: return null
    return MedBoxSetting(
        wifiSwitchIntVal,
        wifiNetTypeIntVal,
        soundSwitchIsOn,
        treatSwitchIsOn,
        treatNetTypeIntVal
    )
}

fun parseDeviceInfo(bytes: ByteArray): MedBoxInfo? {
    var medboxInfo: MedBoxInfo? = null
    val s = String(bytes)
    println(s)
    // Anything after the last '}' is dropped before parsing. Input with no '}' returns null.
    val e = s.lastIndexOf('}')
    if (e == -1) return null
    val s2 = s.slice(0..e)
    // JSON keys in snake_case map to camelCase fields of MedBoxInfo.
    val gson = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
        .create()
    try {
        medboxInfo = gson.fromJson(s2, MedBoxInfo::class.java)
        println("medboxInfo: ${medboxInfo}")
    } catch (e: Exception) {
        println(e.message)
    }
    return medboxInfo
}
