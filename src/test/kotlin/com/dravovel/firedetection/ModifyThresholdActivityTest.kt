/*
 * Checks the threshold screen from end to end, with a test client subscribed to cmdTopic playing
 * the board. Each of the six sensors in the spinner is tried with an empty field, with its limit
 * and with an overlong number, and every one is refused with the sensor's name. The value limit −
 * 1 is then accepted and sent. The commands received are compared in order. A final click after
 * the app's client is disconnected must report failure.
 */
package com.dravovel.firedetection

import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import java.util.Collections
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ModifyThresholdActivityTest {
    @get:Rule
    val broker = Broker()

    @Test
    fun thresholdInRangeIsSentAndOthersAreRefused() {
        val main = startApp()
        val board = broker.client()
        // Paho's thread adds messages while the test thread reads them.
        val commands = Collections.synchronizedList(mutableListOf<String>())
        board.subscribe(main.getString(R.string.cmdTopic), 1) { _, message -> commands.add(message.toString()) }
        main.findViewById<Button>(R.id.modifyThresholdButton).performClick()
        val activity = Robolectric.buildActivity(ModifyThresholdActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val spinner = activity.findViewById<Spinner>(R.id.spinnerId)
        val field = activity.findViewById<EditText>(R.id.thresholdEditTextNumber)
        val button = activity.findViewById<Button>(R.id.thresholdButton)

        val names = listOf("红外", "烟雾", "温度", "湿度", "二氧化碳", "TVOC")
        val limits = listOf(100, 100, 200, 100, 20000, 20000)
        for (sensor in 0 until 6) {
            spinner.setSelection(sensor)
            // Lets the spinner's selection reach the activity before the first click.
            shadowOf(Looper.getMainLooper()).idle()
            // The limit itself is refused, so the accepted range ends below it; "99999999999" is
            // too large for an Int.
            for (refused in listOf("", limits[sensor].toString(), "99999999999")) {
                field.setText(refused)
                button.performClick()
                assertEquals(names[sensor] + "阈值有误\n请重新输入!", ShadowToast.getTextOfLatestToast())
            }
            // Temperature, for example, has limit 200, so "200" is refused and "199" is sent as
            // TT=199.
            field.setText((limits[sensor] - 1).toString())
            button.performClick()
            assertEquals("发送成功!", ShadowToast.getTextOfLatestToast())
        }
        // Commands reach the board asynchronously, after the toasts.
        turnUntil { commands.size >= 6 }
        assertEquals(listOf("IT=99", "MT=99", "TT=199", "HT=99", "CT=19999", "VT=19999"), commands)
        board.disconnect()

        broker.disconnectApp()
        // The field still holds the accepted 19999, so only the lost connection can make this
        // click fail.
        button.performClick()
        assertEquals("发送失败，请检查网络连接", ShadowToast.getTextOfLatestToast())
    }
}
