package com.mellarex.app.data

import com.mellarex.app.ui.plural
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class) // App is not in the build yet
class FormatTest {
    private fun at(day: LocalDate, h: Int, m: Int): Long =
        LocalDateTime.of(day, java.time.LocalTime.of(h, m)).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    /** Server timestamps read back to the same instant, and list and day labels follow the calendar. */
    @Test fun timeLabels() {
        val today = LocalDate.now()
        val noon = at(today, 12, 5)
        assertEquals(noon, ts(isoAt(noon)))
        assertEquals(1_700_000_000_000L, ts("2023-11-14T22:13:20.000Z"))
        assertEquals(0L, ts(null))
        assertEquals(0L, ts("not a time"))

        assertEquals("12:05", shortTime(noon))
        assertEquals("Yesterday", shortTime(at(today.minusDays(1), 23, 59)))
        assertEquals("", shortTime(0L))
        val longAgo = LocalDate.of(2020, 3, 3)
        assertEquals("3 Mar 2020", shortTime(at(longAgo, 9, 0)))

        assertEquals("Today", dayLabel(noon))
        assertEquals("Yesterday", dayLabel(at(today.minusDays(1), 0, 1)))
        assertEquals("3 March 2020", dayLabel(at(longAgo, 9, 0)))
        assertEquals("3 Mar 2020, 09:00", fullTime(at(longAgo, 9, 0)))

        assertEquals("online", lastSeenText(true, ""))
        assertEquals("last seen recently", lastSeenText(false, ""))
        assertEquals("last seen at 12:05", lastSeenText(false, isoAt(noon)))

        assertEquals("1:05", duration(65.5))
        assertEquals("1:01:01", duration(3661.0))
    }

    /** Counts name their word in the singular only for one. */
    @Test fun plurals() {
        assertEquals("1 member", plural(1, "member"))
        assertEquals("0 members", plural(0, "member"))
        assertEquals("12 files", plural(12, "file"))
    }

    /** Sizes step up by 1024 and keep one decimal below 100. */
    @Test fun byteSizes() {
        assertEquals("0 B", bytes(0))
        assertEquals("1023 B", bytes(1023))
        assertEquals("1.0 KB", bytes(1024))
        assertEquals("1.5 MB", bytes(1_572_864))
        assertEquals("150 MB", bytes(150L * 1024 * 1024))
        assertEquals("2.0 GB", bytes(2L * 1024 * 1024 * 1024))
    }

    /** Ages count full years; a birthday not yet reached this year doesn't count, and nonsense gives null. */
    @Test fun ages() {
        val today = LocalDate.now()
        assertEquals(18, ageFrom(today.minusYears(18).toString()))
        assertEquals(17, ageFrom(today.minusYears(18).plusDays(1).toString()))
        assertNull(ageFrom("1990-13-40"))
        assertNull(ageFrom(today.plusDays(3).toString()))
    }
}
