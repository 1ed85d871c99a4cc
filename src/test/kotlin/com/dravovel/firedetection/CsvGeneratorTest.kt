/*
 * Checks CsvGenerator's files in the app's files folder: rows are written as comma-joined,
 * newline-ended GBK text and read back split and trimmed, appending is compared with replacing,
 * and a missing file reads as empty.
 */
package com.dravovel.firedetection

import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CsvGeneratorTest {
    private val context = RuntimeEnvironment.getApplication()
    private val csv = CsvGenerator(context)

    @Test
    fun rowsAreWrittenInGbkAndReadBackSplitAndTrimmed() {
        csv.zhuijiaCsv("a.csv", listOf(listOf("温度/°C", " 26 ")))
        // The cells are written as given, untrimmed. Reading then trims " 26 " to "26".
        assertArrayEquals("温度/°C, 26 \n".toByteArray(charset("GBK")), File(context.filesDir, "a.csv").readBytes())
        assertEquals(listOf(listOf("温度/°C", "26")), csv.readCsv("a.csv"))
    }

    @Test
    fun zhuijiaCsvAppendsWhileGenerateCsvReplaces() {
        csv.zhuijiaCsv("a.csv", listOf(listOf("1")))
        csv.zhuijiaCsv("a.csv", listOf(listOf("2")))
        assertEquals(listOf(listOf("1"), listOf("2")), csv.readCsv("a.csv"))
        // After generateCsv, only the new row remains and the two appended rows are gone.
        csv.generateCsv("a.csv", listOf(listOf("3")), 2)
        assertEquals(listOf(listOf("3")), csv.readCsv("a.csv"))
    }

    @Test
    fun missingFileReadsAsEmpty() {
        assertFalse(csv.hasFile("none.csv"))
        assertEquals(emptyList<List<String>>(), csv.readCsv("none.csv"))
        assertEquals("", csv.readTextFile("none.txt"))
    }
}
