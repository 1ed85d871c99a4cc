/*
 * Tests MainActivity against the local broker: data.csv is created or loaded at start, a sensor
 * reading is shown and recorded, a warning raises the alarm, and the activity resubscribes after
 * the broker restarts. Readings come from a separate Paho client that publishes the board's JSON
 * on the iotTopic. publishReading waits until displayText shows the raw message, which also shows
 * that the message callback has run on the main looper.
 */
package com.dravovel.firedetection

import android.widget.TextView
import androidx.core.content.ContextCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val broker = Broker()
    /**
     * %d becomes the warning flag and %s the arr string, which picks the red labels.
     */
    private val reading = """{"id":"860000000000001","fireDetection":{"ir":12,"mq2":5,"dht11_t":26,"dht11_h":40,"co2":400,"tvoc":10,"warning":%d,"arr":"%s"}}"""

    /** Publishes a reading as the sensor board does and turns the looper until the screen shows it. */
    private fun publishReading(activity: MainActivity, warning: Int, arr: String) {
        val text = reading.format(warning, arr)
        // The blocking client's publish at QoS 1, not retained, returns once the broker has the
        // message, so disconnecting straight after loses nothing.
        broker.client().apply { publish(activity.getString(R.string.iotTopic), text.toByteArray(), 1, false); disconnect() }
        turnUntil { activity.findViewById<TextView>(R.id.displayText).text.toString() == text }
    }

    @Test
    fun firstStartCreatesDataCsvAndLaterStartLoadsIt() {
        val first = startApp()
        assertEquals("未检测到数据库\n正在创建!", ShadowToast.getTextOfLatestToast())
        val header = listOf("时间", "红外/%", "烟雾/%", "温度/°C", "湿度/%", "二氧化碳/ppm", "TVOC/ppm", "报警标志")
        assertEquals(listOf(header), CsvGenerator(first).readCsv("data.csv"))

        // The first activity's shared client is disconnected before a second start in the same
        // test. data.csv is left from the first start, so the toast reports that it was found.
        broker.disconnectApp()
        startApp()
        assertEquals("检测到数据库!", ShadowToast.getTextOfLatestToast())
        // Loading the file fills csvData with the header row alone.
        assertEquals(listOf(header), MainActivity.csvData)
    }

    @Test
    fun readingShowsColoursAndIsRecordedAndWarningRaisesAlarm() {
        val activity = startApp()
        publishReading(activity, 0, "001000")

        val values = listOf(R.id.irValueTextView, R.id.mq2ValueTextView, R.id.temperatureValueTextView,
            R.id.humidityValueTextView, R.id.co2ValueTextView, R.id.tvocValueTextView)
        assertEquals(listOf("12%", "5%", "26°C", "40%", "400ppm", "10ppm"), values.map { activity.findViewById<TextView>(it).text.toString() })
        val labels = listOf(R.id.irTextView, R.id.mq2TextView, R.id.temperatureTextView,
            R.id.humidityTextView, R.id.co2TextView, R.id.tvocTextView)
        val red = ContextCompat.getColor(activity, R.color.red)
        val black = ContextCompat.getColor(activity, R.color.black)
        // Each character of arr marks one label in order: in "001000" only the third is 1, so only
        // the temperature label turns red.
        assertEquals(listOf(black, black, red, black, black, black), labels.map { activity.findViewById<TextView>(it).currentTextColor })
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        val rows = CsvGenerator(activity).readCsv("data.csv")
        assertEquals(2, rows.size)
        // The first column, the time, is dropped. arr is stored quoted and prefixed with B, so
        // "001000" becomes "B001000" in quotes.
        assertEquals(listOf("12", "5", "26", "40", "400", "10", "\"B001000\""), rows[1].drop(1))
        assertEquals(rows, MainActivity.csvData)
        val history = CsvGenerator(activity).readTextFile("data.txt")
        // The text history line starts with the same time as the CSV row.
        assertEquals(rows[1][0] + " 红外:12% 烟雾:5% 温度:26°C 湿度:40% CO2:400ppm TVOC:10ppm\n", history)

        // warning 1 raises the alert. arr "010000" moves the red from temperature to smoke (mq2).
        publishReading(activity, 1, "010000")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        assertEquals("警报", shadowOf(dialog).title)
        assertEquals(red, activity.findViewById<TextView>(R.id.mq2TextView).currentTextColor)
        assertEquals(black, activity.findViewById<TextView>(R.id.temperatureTextView).currentTextColor)
    }

    @Test
    fun reconnectsAfterBrokerRestarts() {
        val activity = startApp()
        // Counted before the restart, so the wait below needs a fresh subscription, which shows
        // the client reconnected by itself.
        val subscribed = subscriptions()
        broker.stop()
        broker.start()
        turnUntil { subscriptions() > subscribed }
        publishReading(activity, 1, "000000")
        // The alarm dialog must still belong to the activity's window, or a device refuses to show it.
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog().window!!.attributes.token)
    }
}
