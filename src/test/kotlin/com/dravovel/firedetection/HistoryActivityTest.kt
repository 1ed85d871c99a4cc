/*
 * Drives HistoryActivity along the user's path: startApp connects to the rule's broker, one line
 * is written to data.txt, and the main screen's history button supplies the intent that starts the
 * activity. The tests check the shown text and the up arrow. They also check the three ways
 * data.csv is offered: the export button and the share item send it, and the open button views it,
 * but only once some activity handles text/csv.
 */
package com.dravovel.firedetection

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HistoryActivityTest {
    @get:Rule
    val broker = Broker()

    /** Opens the history from the main screen's button, as a user does. */
    private fun openHistory(): HistoryActivity {
        val main = startApp()
        // Written before the history opens, so the screen must show exactly this line.
        CsvGenerator(main).writeTextFile("data.txt", "2026-01-01 00:00:00 红外:1%\n")
        main.findViewById<Button>(R.id.historyButton).performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(HistoryActivity::class.java.name, intent.component?.className)
        // Built from the intent the main screen really started, so whatever that intent carries
        // reaches the activity.
        return Robolectric.buildActivity(HistoryActivity::class.java, intent).setup().get()
    }

    /** Checks that the activity last started a chooser that offers data.csv, rewritten from csvData, for the action. */
    private fun offered(history: HistoryActivity, action: String, uri: (Intent) -> Uri?) {
        val chooser = shadowOf(history).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val offer = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(action, offer.action)
        // The offered file must come from the app's FileProvider, not from a plain file URI.
        assertEquals("com.dravovel.firedetection.fileprovider", uri(offer)?.authority)
        assertTrue(uri(offer)!!.path!!.endsWith("/data.csv"))
        assertEquals(MainActivity.csvData, CsvGenerator(history).readCsv("data.csv"))
    }

    @Test
    fun historyShowsDataTxtAndBackArrowClosesIt() {
        val history = openHistory()
        assertEquals("2026-01-01 00:00:00 红外:1%\n", history.findViewById<TextView>(R.id.textView).text.toString())
        // android.R.id.home is the action bar's up arrow.
        shadowOf(history).clickMenuItem(android.R.id.home)
        assertTrue(history.isFinishing)
    }

    // FileProvider keeps the first files folder it sees for the rest of the run, and Robolectric gives
    // each test its own: only this test may offer data.csv.
    @Test
    fun exportAndShareItemShareDataCsvAndOpenOffersItToAViewer() {
        val history = openHistory()
        val stream = { offer: Intent -> offer.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java) }
        history.findViewById<Button>(R.id.exportButton).performClick()
        offered(history, Intent.ACTION_SEND, stream)
        shadowOf(history).clickMenuItem(R.id.action_share)
        offered(history, Intent.ACTION_SEND, stream)

        history.findViewById<Button>(R.id.openButton).performClick()
        // No installed activity handles ACTION_VIEW for text/csv yet, so the open button starts
        // nothing.
        assertNull(shadowOf(history).nextStartedActivity)

        val viewer = ComponentName("org.example.viewer", "org.example.viewer.ViewerActivity")
        shadowOf(history.packageManager).addActivityIfNotPresent(viewer)
        // CATEGORY_DEFAULT is needed because an implicit intent passed to startActivity matches
        // only filters that include it.
        shadowOf(history.packageManager).addIntentFilterForActivity(viewer,
            IntentFilter(Intent.ACTION_VIEW, "text/csv").apply { addCategory(Intent.CATEGORY_DEFAULT) })
        history.findViewById<Button>(R.id.openButton).performClick()
        // A view intent carries the file in its data, not in EXTRA_STREAM as the send intents do.
        offered(history, Intent.ACTION_VIEW) { it.data }
    }
}
