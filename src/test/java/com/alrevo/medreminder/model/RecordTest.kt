/*
 * Unit tests of Record's narrative text and of isMissingRecord, built on one aspirin therapy or
 * none.
 */
package com.alrevo.medreminder.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RecordTest {
    private val therapy = listOf(Therapy("阿司匹林", 1.0, "粒", null, null, null))

    @Test
    fun narrativeTellsHowTheDoseWasTaken() {
        // The third argument acts as the offset in minutes: null with a therapy means missed, 0
        // means on time, 15 means late by 15 and -10 early by 10; a record with no therapy is an
        // extra dose.
        assertEquals("漏服", Record(1, "08:00", null, therapy).narrative.first)
        assertEquals("准点服药", Record(1, "08:00", 0, therapy).narrative.first)
        assertEquals("延后15分钟服药", Record(1, "08:15", 15, therapy).narrative.first)
        assertEquals("提前10分钟服药", Record(1, "07:50", -10, therapy).narrative.first)
        assertEquals("额外服药", Record(1, "10:00", null, emptyList()).narrative.first)
    }

    @Test
    fun onlyAScheduledDoseWithoutOffsetIsMissing() {
        assertTrue(Record(1, "08:00", null, therapy).isMissingRecord())
        assertFalse(Record(1, "10:00", null, emptyList()).isMissingRecord())
        assertFalse(Record(1, "08:00", 0, therapy).isMissingRecord())
    }
}
