package net.belteria.common.util

import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DateTimeTest {
    /**
     * 1710073800 seconds since 1970 is 2024-03-10 12:30 UTC.
     */
    private val noon = DateTime(1710073800.0) // 2024-03-10T12:30:00Z

    @Test
    fun `ISO 8601, patterns and EFA date and time`() {
        assertEquals(noon, "2024-03-10T12:30:00Z".parseIso8601())
        assertEquals("2024-03-10T12:30:00Z", ISO8601Formatter.format(noon))
        assertEquals("\"2024-03-10T12:30:00Z\"", Json.encodeToString(DateTime.serializer(), noon))
        assertEquals("2024-03-10 12:30", noon.format("yyyy-MM-dd HH:mm"))
        assertEquals("Sonntag", noon.format("de", "EEEE"))
        // Berlin is UTC+1 in early March, so the EFA date is yyyyMMdd and the time 12:30Z is 1330
        // as HHmm.
        assertEquals("20240310", noon.date("Europe/Berlin"))
        assertEquals("1330", noon.time("Europe/Berlin"))
        assertEquals(noon, DateTimeFormatter.parse("Sun, 10 Mar 2024 12:30:00 GMT", "EEE',' dd' 'MMM' 'yyyy HH':'mm':'ss zzz"))
    }

    @Test
    fun `parse rules`() {
        assertEquals(noon, parseIso8601("2024-03-10T14:30:00+02:00"))
        assertEquals(noon, parseIso8601("2024-03-10T07:30:00-05:00"))
        // An offset without a colon is accepted.
        assertEquals(noon, parseIso8601("2024-03-10T12:30:00+0000"))
        // Fractional seconds are kept: .250 adds 0.25 s.
        assertEquals(noon.secondsSince1970 + 0.25, "2024-03-10T12:30:00.250Z".parseIso8601()!!.secondsSince1970, 1e-9)
        assertNull("".parseIso8601())
        assertNull("10.03.2024".parseIso8601())
        assertNull(DateTimeFormatter.parse("10.03.2024", "yyyy-MM-dd"))
        // Across midnight in Berlin the EFA date is the next day.
        val late = noon + 11 * 3600
        assertEquals("20240311" to "0030", late.date("Europe/Berlin") to late.time("Europe/Berlin"))
    }

    @Test
    fun `arithmetic, comparison and calendar fields`() {
        assertEquals(90.0, (noon + 90) - noon, 0.0)
        assertEquals(noon, (noon + 90L) - 90)
        // The result is between minus and, so it is -90 when between is the earlier time.
        assertEquals(-90, DateTime.DifferenceInSeconds(between = noon, and = noon + 90))
        assertTrue(noon < noon + 1 && DateTime() > noon)
        // A Long argument is milliseconds, while the Double constructor takes seconds.
        assertEquals(noon, DateTime(1710073800000L))
        assertEquals(noon, DateTime(noon.toDate()))
        assertEquals(1710073800L, noon.toEpochSeconds())
        val local = DateTime(2024, 3, 10, 13, 45)
        assertEquals(listOf(2024, 3, 10, 13, 45), listOf(local.year, local.month, local.day, local.hour, local.minute))
        // Fields left out take today's values.
        val midnight = DateTime(hour = 0, minute = 0)
        assertEquals(listOf(DateTime().day, 0, 0), listOf(midnight.day, midnight.hour, midnight.minute))
    }
}
