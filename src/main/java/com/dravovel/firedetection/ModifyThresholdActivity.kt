/*
 * Lets the user pick one of six sensor kinds in a spinner, type an integer threshold and send it
 * as a text command to the command topic through the MQTT client held by MainActivity. The spinner
 * listener stores the chosen row in the local `data`, and the button handler reads it to choose
 * the command prefix and the allowed range. The value is checked before publish is called. publish
 * reports an immediate refusal itself and returns false. A later delivery failure is reported from
 * its callback.
 */
package com.dravovel.firedetection

import android.content.ContentValues
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage

class ModifyThresholdActivity : AppCompatActivity() {
    /**
     * Returning true marks the up navigation as handled, so the framework does nothing more after
     * finish.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish() // 单击返回按钮关闭Activity
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_threshold) // 设置当前活动的布局
        // 将 layout 文件中定义的 toolbar 设置成标题栏
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        // Showing the home-as-up icon is what routes toolbar back taps to onSupportNavigateUp.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.back) // 标题栏返回键

        supportActionBar?.setTitle("修改阈值")
        // -1 means no sensor chosen yet. Both the selection listener and the click handler capture
        // this same var, so a selection changes what the next button press sends.
        var data = -1L
        val spinner: Spinner = findViewById(R.id.spinnerId)
        // The list order fixes the command each row sends: 0 infrared IT, 1 smoke MT, 2
        // temperature TT, 3 humidity HT, 4 CO2 CT, 5 TVOC VT.
        val items = listOf("红外", "烟雾", "温度", "湿度", "CO2", "TVOC")
        val adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            items
        )
        spinner.adapter = adapter
        // 设置选项被选择时的响应事件
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // For an ArrayAdapter the item id equals the position, so data ends up in 0..5 and
                // matches the branches below.
                data = id
                val selectedItem = parent.getItemAtPosition(position)
                Log.d("SpinnerExample", "Selected item ID: $data")
                Log.d("SpinnerExample", "Selected item position: $position")
                Log.d("SpinnerExample", "Selected item: $selectedItem")

            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                // 无条目被选择时的响应事件
            }
        }

        // 阈值输入框
        val Threshold = findViewById<EditText>(R.id.thresholdEditTextNumber)
        val buttonM = findViewById<Button>(R.id.thresholdButton)
        val activity = this
        buttonM.setOnClickListener{
            // The -1 sentinel survives only until the first selection callback. After that, data
            // stays on the last chosen row.
            if(data.toInt() != -1)
            {
                if(data.toInt() == 0) {
                    // toIntOrNull is checked first, so an empty field or a number too long for an
                    // Int is rejected before it is parsed. The accepted range here is 0..99.
                    if (Threshold.text.toString().toIntOrNull() != null && Threshold.text.toString()
                            .toInt() < 100 && Threshold.text.toString().toInt() >= 0
                    ) {
                        // The text is parsed back to an Int before it is joined, so leading zeros
                        // are dropped. For example, "007" on the infrared row sends "IT=7".
                        val message = "IT=" + Threshold.text.toString().toInt()
                        // publish only hands the message to the client, so the success toast
                        // appears at once unless the client refuses it there and then. A later
                        // delivery failure shows its own toast from onFailure.
                        if (publish(activity, activity.resources.getString(R.string.cmdTopic), message))
                            Toast.makeText(activity, "发送成功!", Toast.LENGTH_SHORT).show()
                    } else Toast.makeText(activity, "红外阈值有误\n请重新输入!", Toast.LENGTH_SHORT).show()
                }
                else if(data.toInt() == 1){
                    // This branch checks the same range as infrared, 0..99. For example, "45"
                    // sends "MT=45" and "100" is rejected.
                    if (Threshold.text.toString().toIntOrNull() != null && Threshold.text.toString().toInt() < 100 && Threshold.text.toString()
                            .toInt() >= 0){
                        val message = "MT=" + Threshold.text.toString().toInt()
                        if (publish(activity, activity.resources.getString(R.string.cmdTopic), message))
                            Toast.makeText(activity, "发送成功!", Toast.LENGTH_SHORT).show()
                    }
                    else Toast.makeText(activity, "烟雾阈值有误\n请重新输入!", Toast.LENGTH_SHORT).show()
                }
                else if(data.toInt() == 2){
                    // Temperature allows 0..199, wider than the others. For example, "150" sends
                    // "TT=150" and "200" shows the error toast.
                    if (Threshold.text.toString().toIntOrNull() != null && Threshold.text.toString().toInt() < 200 && Threshold.text.toString()
                            .toInt() >= 0){
                        val message = "TT=" + Threshold.text.toString().toInt()
                        if (publish(activity, activity.resources.getString(R.string.cmdTopic), message))
                            Toast.makeText(activity, "发送成功!", Toast.LENGTH_SHORT).show()
                    }
                    else Toast.makeText(activity, "温度阈值有误\n请重新输入!", Toast.LENGTH_SHORT).show()
                }
                else if(data.toInt() == 3){
                    // Humidity accepts 0..99, and "-1" parses but fails the lower bound.
                    if (Threshold.text.toString().toIntOrNull() != null && Threshold.text.toString().toInt() < 100 && Threshold.text.toString()
                            .toInt() >= 0){
                        val message = "HT=" + Threshold.text.toString().toInt()
                        if (publish(activity, activity.resources.getString(R.string.cmdTopic), message))
                            Toast.makeText(activity, "发送成功!", Toast.LENGTH_SHORT).show()
                    }
                    else Toast.makeText(activity, "湿度阈值有误\n请重新输入!", Toast.LENGTH_SHORT).show()
                }
                else if(data.toInt() == 4){
                    // CO2 accepts 0..19999. For example, "19999" sends "CT=19999" and "20000" is
                    // rejected.
                    if (Threshold.text.toString().toIntOrNull() != null && Threshold.text.toString().toInt() < 20000 && Threshold.text.toString()
                            .toInt() >= 0){
                        val message = "CT=" + Threshold.text.toString().toInt()
                        if (publish(activity, activity.resources.getString(R.string.cmdTopic), message))
                            Toast.makeText(activity, "发送成功!", Toast.LENGTH_SHORT).show()
                    }
                    else Toast.makeText(activity, "二氧化碳阈值有误\n请重新输入!", Toast.LENGTH_SHORT).show()
                }
                else if(data.toInt() == 5){
                    // TVOC shares the CO2 range 0..19999 and sends with the VT prefix.
                    if (Threshold.text.toString().toIntOrNull() != null && Threshold.text.toString().toInt() < 20000 && Threshold.text.toString()
                            .toInt() >= 0) {
                            val message = "VT=" + Threshold.text.toString().toInt()
                            if (publish(
                                activity,
                                activity.resources.getString(R.string.cmdTopic),
                                message
                            ))
                                Toast.makeText(activity, "发送成功!", Toast.LENGTH_SHORT).show()
                        } else Toast.makeText(activity, "TVOC阈值有误\n请重新输入!", Toast.LENGTH_SHORT)
                            .show()
                    }
            }
            else{
                // This runs only while data is still -1, so nothing is published.
                Toast.makeText(activity, "请选择一个阈值", Toast.LENGTH_SHORT).show()
            }
        }
    }
    /**
     * The defaults are QoS 1, so the message is delivered at least once, and not retained, so the
     * broker does not replay the last threshold to new subscribers. Returns false, after a failure
     * toast, when the client refuses the message at once.
     */
    private fun publish(activity: ModifyThresholdActivity, topic: String, msg: String, qos: Int = 1, retained: Boolean = false): Boolean {
        try {
            val message = MqttMessage()
            // Kotlin's toByteArray encodes as UTF-8. The payload is therefore the exact characters
            // built above, such as "TT=150".
            message.payload = msg.toByteArray()
            message.qos = qos
            message.isRetained = retained
            // Every publish goes through the single client stored on MainActivity, so this screen
            // depends on that client's connection state. The null argument is the user context
            // passed back to the listener.
            MainActivity.mqttClient.publish(
                topic,
                message,
                null,
                object : IMqttActionListener {
                    override fun onSuccess(asyncActionToken: IMqttToken?) {
                        Log.d(ContentValues.TAG, "$msg published to $topic")
                    }
                    // This runs after publish has already returned true, so the user can see the
                    // success toast first and then this failure toast.
                    override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                        Log.d(ContentValues.TAG, "Failed to publish $msg to $topic")
                        Toast.makeText(activity.applicationContext, "发送失败，请检查网络连接", Toast.LENGTH_SHORT).show()
                    }
                }
            )
            // True only means the client accepted the message for sending, not that the broker
            // received it.
            return true
        } catch (e: MqttException) {
            // Only an MqttException thrown synchronously by publish lands here. Returning false
            // makes the caller skip its success toast.
            e.printStackTrace()
            Toast.makeText(activity, "发送失败，请检查网络连接", Toast.LENGTH_SHORT).show()
            return false
        }
    }
}
