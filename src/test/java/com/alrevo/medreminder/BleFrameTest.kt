/*
 * Unit tests for the plain Bluetooth helpers: cutting a payload into frames with an END frame
 * last, reading four-byte timestamps, parsing device info from padded bytes, and turning a
 * reminder into the map written to the box.
 */
package com.alrevo.medreminder

import com.alrevo.medreminder.model.ReminderAndRecordResponse
import com.alrevo.medreminder.model.Therapy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class BleFrameTest {
    @Test
    fun framesAreCutToTheMtuAndEndWithEnd() {
        val frames = segmentBleDataFrame("x".repeat(400), MTU_SIZE)
        // 400 bytes are cut into 183, 183 and the remaining 34, then the three-byte END frame, so
        // each full frame carries 183 bytes.
        assertEquals(listOf(183, 183, 34, 3), frames.map { it.size })
        assertEquals("END", String(frames.last()))
        // An empty payload still yields the END frame alone.
        assertEquals(listOf("END"), segmentBleDataFrame("", MTU_SIZE).map { String(it) })
    }

    @Test
    fun timestampsAreLittleEndianAndUnsigned() {
        assertEquals(0x12345678L, parseBleTimestamp(byteArrayOf(0x78, 0x56, 0x34, 0x12)))
        // The high byte 0xFF must count as 255 rather than -1, so the result stays positive.
        assertEquals(0x7F0000FFL, parseBleTimestamp(byteArrayOf(0xFF.toByte(), 0, 0, 0x7F)))
    }

    @Test
    fun deviceInfoIsReadUpToItsLastBrace() {
        // The NUL padding after the closing brace has to be ignored for the JSON to parse.
        val info = parseDeviceInfo("""{"type":"box002","mac":"AA:BB","device_num":"N1"}\u0000\u0000""".toByteArray())
        assertEquals(MedBoxInfo("box002", "AA:BB", "N1"), info)
        assertNull(parseDeviceInfo("no json".toByteArray()))
    }

    @Test
    fun boxRemindersHaveTwoDigitHours() {
        val reminder = ReminderAndRecordResponse(
            1, "8:05", listOf(Therapy("阿司匹林", 1.0, "粒", null, null, null)),
            listOf(0), 1, 0, null, null
        )
        // Hour 8 is padded to 08 and the 1.0 dose is written without a decimal part.
        assertEquals(mapOf("time" to "08:05", "drug" to "阿司匹林", "dose" to "1", "unit" to "粒"), reminder.toBoxReminder())
    }
}
