/*
 * Runs the app for a set time instead of checking it. MainActivity is opened without the Broker
 * rule, so readings appear only if a broker and board are already running at the configured
 * address. The main looper is turned throughout so that MQTT callbacks run. The readings on screen
 * and data.txt are printed at the end.
 */
package com.dravovel.firedetection

import android.os.Looper
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start (see README): opens MainActivity under Robolectric, the app's host here, keeps the main
 * looper turning for start.seconds seconds while readings arrive from the broker, then prints the
 * main screen's readings and the text history. Not a test: `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // start.seconds is read in seconds and defaults to 60; -Dstart.seconds=5, for example,
        // gives 5000 ms.
        val end = System.currentTimeMillis() + System.getProperty("start.seconds", "60").toLong() * 1000
        while (System.currentTimeMillis() < end) {
            // Posted MQTT callbacks run only when the looper is idled, here every 50 ms.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        val ids = listOf(R.id.displayText, R.id.irValueTextView, R.id.mq2ValueTextView, R.id.temperatureValueTextView,
            R.id.humidityValueTextView, R.id.co2ValueTextView, R.id.tvocValueTextView)
        // Each line is labelled with the view's resource name, for example "displayText: ".
        ids.forEach { println(activity.resources.getResourceEntryName(it) + ": " + activity.findViewById<TextView>(it).text) }
        println("data.txt:\n" + CsvGenerator(activity).readTextFile("data.txt"))
    }
}
