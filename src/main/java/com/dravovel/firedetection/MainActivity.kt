/*
 * Shows live readings from a fire-detection sensor that arrive over MQTT, logs each reading to a
 * CSV file and a text history, and sounds a looping alarm when the warning flag turns on. onCreate
 * first makes sure data.csv exists, writing a header row if it is absent. It then loads the saved
 * history text, prepares the SoundPool alarm and calls connect. connect builds the
 * MqttAndroidClient, registers a callback and subscribes to the topic once the connection
 * succeeds. Each message is parsed as JSON, written into the value and label TextViews, appended
 * as a CSV row, and added as a line to data.txt.
 */
package com.dravovel.firedetection

import android.app.AlertDialog
import android.content.ContentValues.TAG
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import info.mqtt.android.service.Ack
import info.mqtt.android.service.MqttAndroidClient
import java.io.FileOutputStream
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlin.random.Random
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    /**
     * Last warning value seen. The alarm is started or paused only when a new value differs from
     * this one; it starts at 0, so a first message with warning 0 changes nothing.
     */
    var warningTemp = 0
    var arrTemp = ""
    /**
     * Accumulated history text. It is seeded from data.txt, each message appends one line, and the
     * whole string is written back to data.txt.
     */
    var strValue = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        /*
        设置窗口控件填充屏幕
         */
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Together with the two lines below, lets the layout draw behind a transparent navigation
        // bar.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.isNavigationBarContrastEnforced = false
        window.navigationBarColor = Color.TRANSPARENT

        val context = this
        /*
        检测是否存在运行记录表格文件
         */
        val csvGenerator =  CsvGenerator(context)
        // When data.csv is missing, a single header row is appended so the file starts with column
        // names; otherwise the existing rows are loaded into csvData.
        if(!csvGenerator.hasFile("data.csv")){
            Toast.makeText(this,"未检测到数据库\n正在创建!", Toast.LENGTH_LONG).show()
            // Eight columns, matching the row built in messageArrived: the time, the six sensor
            // values and the flag string.
            val header_line = mutableListOf("时间","红外/%","烟雾/%","温度/°C","湿度/%","二氧化碳/ppm","TVOC/ppm","报警标志")
            val headerList = ArrayList<List<String>>()
            headerList.add(header_line)
            csvGenerator.zhuijiaCsv("data.csv", headerList)
        }else{
            Toast.makeText(this,"检测到数据库!", Toast.LENGTH_LONG).show()
            csvData = csvGenerator.readCsv("data.csv")
        }
        // Loaded here so new lines are appended after the earlier history rather than replacing it
        // when writeTextFile writes the whole string.
        strValue = csvGenerator.readTextFile("data.txt")
        /*
        对声音进行初始化
         */
        // 使用 AudioAttributes 设置音频属性
        val audioAttributes = AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .build()

        // At most three streams can sound at once; the alarm uses a single looping stream.
        val soundPool = SoundPool.Builder()
            .setMaxStreams(3)
            .setAudioAttributes(audioAttributes)
            .build()

        // The returned sound id is what play uses in connect and in the message callback.
        val warning_id = soundPool.load(assets.openFd("warning.mp3"),1)
        connect(soundPool,warning_id,this,csvGenerator,context)

        val historyButton: Button = findViewById(R.id.historyButton)
        // Re-reads data.txt on each click so HistoryActivity receives the latest text in the
        // "strValue" extra.
        historyButton.setOnClickListener {
            val intent = Intent()
            intent.setClass(this, HistoryActivity::class.java)
            strValue = csvGenerator.readTextFile("data.txt")
            intent.putExtra("strValue", strValue)
            startActivity(intent)
        }
        val modifyButton: Button = findViewById(R.id.modifyThresholdButton)
        modifyButton.setOnClickListener {
            val intent = Intent()
            intent.setClass(this,ModifyThresholdActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * The subscription is asynchronous, and its outcome is only logged. QoS defaults to 1.
     */
    private fun subscribe(topic: String, qos: Int = 1){
        try {
            mqttClient.subscribe(topic, qos, null, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken?) {
                    Log.d(TAG, "Subscribed to $topic")
                }

                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                    Log.d(TAG, "Failed to subscribe $topic")
                }
            })
        } catch (e: MqttException) {
            e.printStackTrace()
        }
    }

    /**
     * Disconnects asynchronously and only logs the result.
     */
    private fun disconnect() {
        try {
            mqttClient.disconnect(null,object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken?) {
                    Log.d(TAG, "Disconnected")
                }

                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                    Log.d(TAG, "Failed to disconnect")
                }
            })
        } catch (e: MqttException) {
            e.printStackTrace()
        }
    }

    /**
     * These members are static, so they are reachable without an activity instance. mqttClient is
     * assigned in connect; reading it earlier throws UninitializedPropertyAccessException.
     */
    companion object {
        lateinit var mqttClient: MqttAndroidClient
        var fos :FileOutputStream? = null
        lateinit var sharedData: String
        /**
         * Starts as just the header row and is replaced by the full file contents each time
         * readCsv runs.
         */
        var csvData : MutableList<MutableList<String>> = mutableListOf(mutableListOf("时间","红外/%","烟雾/%","温度/°C","湿度/%","二氧化碳/ppm","TVOC/ppm","报警标志"))
        var FILENAME = "data.csv"
        var FILEDATA = "hello world!"
    }

    /**
     * Each character is drawn from a 62-symbol set; a length of 16 yields 16 such characters.
     */
    private fun generateRandomString(length: Int): String {
        val charset = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
        return List(length) { charset[Random.nextInt(charset.length)] }.joinToString("")
    }

    /**
     * Runs from onCreate and again from connectionLost, so each call builds a new client and
     * replaces mqttClient.
     */
    private fun connect(
        player: SoundPool,
        snd_id:Int,
        activity: MainActivity,
        csvGenerator: CsvGenerator,
        context: Context
    ) {
        // A loop value of -1 repeats the sound indefinitely. The stream is paused at once, and
        // stream_id is replaced whenever an alarm starts; the paused stream is the one stopped
        // when warnings clear.
        var stream_id = player.play(snd_id,1.0f,1.0f,0,-1,1.0f)
        player.pause(stream_id)
        val displayText: TextView = activity.findViewById(R.id.displayText)
        val TextViewWarning:TextView = activity.findViewById(R.id.TextViewWarning)

        val irTextView: TextView = activity.findViewById(R.id.irTextView)
        val mq2TextView: TextView = activity.findViewById(R.id.mq2TextView)
        val temperatureTextView: TextView = activity.findViewById(R.id.temperatureTextView)
        val humidityTextView: TextView = activity.findViewById(R.id.humidityTextView)
        val co2TextView: TextView = activity.findViewById(R.id.co2TextView)
        val tvocTextView: TextView = activity.findViewById(R.id.tvocTextView)

        val irValueTextView: TextView = activity.findViewById(R.id.irValueTextView)
        val mq2ValueTextView: TextView = activity.findViewById(R.id.mq2ValueTextView)
        val temperatureValueTextView: TextView = activity.findViewById(R.id.temperatureValueTextView)
        val humidityValueTextView: TextView = activity.findViewById(R.id.humidityValueTextView)
        val co2ValueTextView: TextView = activity.findViewById(R.id.co2ValueTextView)
        val tvocValueTextView: TextView = activity.findViewById(R.id.tvocValueTextView)

        // Both values are captured and reassigned by the message callback below.
        var warning = 0
        var warning_arr = ""
        val ArrCHNStr = arrayOf("红外","烟雾","温度","湿度","CO2","TVOC")

        // A random suffix gives every connect call its own client id.
        val clientId:String = "kotlin-client-"+generateRandomString(16)
        System.out.print("clientId: $clientId")
        // The dialog cannot be cancelled by tapping outside it, so only its button closes it. A
        // fresh dialog is created each time the warning becomes positive.
        val builder = AlertDialog.Builder(activity)
        builder.setTitle("警报")
        builder.setMessage("检测到火情！\r\n请尽快处理！")
        builder.setNegativeButton("取消") { dialog, which -> dialog.dismiss() }
        builder.setCancelable(false)
        // The broker address comes from a string resource. AUTO_ACK lets the service acknowledge
        // messages itself.
        mqttClient = MqttAndroidClient(context, context.resources.getString(R.string.serverUri), clientId, Ack.AUTO_ACK)
        mqttClient.setCallback(object : MqttCallback {
            // The payload is expected to look like {"id":..., "fireDetection":{...}} with ir, mq2,
            // dht11_t, dht11_h, co2, tvoc, warning and arr inside. A missing key makes the
            // org.json getters throw.
            override fun messageArrived(topic: String?, message: MqttMessage?) {
                displayText.text = message.toString()
                System.out.print(message.toString())
                /*
                解析消息
                 */
                val messageJson = JSONObject(message.toString())
                val imeiString = messageJson.getString("id")
                // getString returns the nested value as text, which is then parsed again as its
                // own object.
                val fireDetectionJson = JSONObject(messageJson.getString("fireDetection"))
                val ir = fireDetectionJson.getInt("ir")
                val mq2 = fireDetectionJson.getInt("mq2")
                val dht11_t = fireDetectionJson.getInt("dht11_t")
                val dht11_h = fireDetectionJson.getInt("dht11_h")
                val co2 = fireDetectionJson.getInt("co2")
                val tvoc = fireDetectionJson.getInt("tvoc")

                // 获取当前时间
                val currentTime = LocalDateTime.now()
                println("当前时间: $currentTime")
                // 定义日期格式
                val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
                // 格式化时间
                val formattedTime = currentTime.format(formatter)
                //设置界面文字
                irValueTextView.text = ir.toString()+"%"
                mq2ValueTextView.text = mq2.toString()+"%"
                temperatureValueTextView.text = dht11_t.toString()+"°C"
                humidityValueTextView.text = dht11_h.toString()+"%"
                co2ValueTextView.text = co2.toString()+"ppm"
                tvocValueTextView.text = tvoc.toString()+"ppm"

                // Example: warnings 0, 1, 1, 0 in a row. The first does nothing, the second shows
                // the dialog and starts the loop, the third does nothing, and the fourth pauses
                // the stream.
                warning = fireDetectionJson.getInt("warning")
                if(warning!=warningTemp){
                    warningTemp = warning
                    if(warning>0) {
                        builder.create().show()
                        System.out.println("play")
                        stream_id = player.play(snd_id, 1.0f,1.0f,0,-1,1.0f)

                    }else{
                        System.out.println("pause")
                        player.pause(stream_id)
                    }
                }
                /*
                解析具体警报数据
                 */
                val arr = mutableListOf("")
                // Each of the first six characters flags one sensor, in the order ir, mq2,
                // temperature, humidity, co2, tvoc. A string shorter than six characters throws in
                // the loop below.
                warning_arr = fireDetectionJson.getString("arr")
                // Set to 1 here, so all six blocks below run and every reading records all six
                // values.
                warning = 1//用于存放警报数据
                strValue += formattedTime
                // Slot 0 holds the timestamp, and the sensor values are appended after it.
                arr.set(0,formattedTime)
                /*
                获取具体的哪个值过高
                 */
                for(index in 0 until 6){
                    // '1' 表示该项超过阈值
                    val booleanValue: Boolean = warning_arr[index] == '1'
                    // Example: "001000" turns only the temperature label red and sets the other
                    // five to black.
                    when(index){
                        0 ->{
                            if(booleanValue)
                                irTextView.setTextColor(ContextCompat.getColor(context, R.color.red))
                            else
                                irTextView.setTextColor(ContextCompat.getColor(context, R.color.black))
                        }
                        1 ->{
                            if(booleanValue)
                                mq2TextView.setTextColor(ContextCompat.getColor(context, R.color.red))
                            else
                                mq2TextView.setTextColor(ContextCompat.getColor(context, R.color.black))
                        }
                        2 ->{
                            if(booleanValue)
                                temperatureTextView.setTextColor(ContextCompat.getColor(context,R.color.red))
                            else
                                temperatureTextView.setTextColor(ContextCompat.getColor(context,R.color.black))
                        }
                        3 ->{
                            if(booleanValue)
                                humidityTextView.setTextColor(ContextCompat.getColor(context,R.color.red))
                            else
                                humidityTextView.setTextColor(ContextCompat.getColor(context,R.color.black))
                        }
                        4 ->{
                            if(booleanValue)
                                co2TextView.setTextColor(ContextCompat.getColor(context,R.color.red))
                            else
                                co2TextView.setTextColor(ContextCompat.getColor(context,R.color.black))
                        }
                        5 ->{
                            if(booleanValue)
                                tvocTextView.setTextColor(ContextCompat.getColor(context,R.color.red))
                            else
                                tvocTextView.setTextColor(ContextCompat.getColor(context,R.color.black))
                        }
                    }
                }
                /*
                生成具体哪个数值过高数据
                 */
                if(warning!=0){
                    strValue += " " +  ArrCHNStr[0] + ":" + ir.toString() + "%"//使用+=拼接
                    arr.add(ir.toString())
                }
                if(warning!=0){
                    strValue += " " +  ArrCHNStr[1] + ":" + mq2.toString() + "%"
                    arr.add(mq2.toString())
                }
                if(warning!=0){
                    strValue += " " +  ArrCHNStr[2] + ":" + dht11_t.toString() + "°C"
                    arr.add(dht11_t.toString())
                }
                if(warning!=0){
                    strValue += " " +  ArrCHNStr[3] + ":" + dht11_h.toString() + "%"
                    arr.add(dht11_h.toString())
                }
                if(warning!=0){
                    strValue += " " +  ArrCHNStr[4] + ":" + co2.toString() + "ppm"
                    arr.add(co2.toString())
                }
                if(warning!=0){
                    strValue += " " +  ArrCHNStr[5] + ":" + tvoc.toString() + "ppm"
                    arr.add(tvoc.toString())
                }
                // The flag string is stored quoted with a B prefix, so "001000" is written as
                // "B001000".
                arr.add("\"B${warning_arr}\"")
                /*
                 * 这里将警报数据以csv格式写入到本地
                 */
                val outerList = ArrayList<List<String>>()
                outerList.add(arr)
                // Appends one row to data.csv. The next line re-reads the whole file, so csvData
                // grows by one row per message.
                csvGenerator.zhuijiaCsv("data.csv", outerList)
                /*
                 *将写好的csv读取到本地
                 */
                csvData = csvGenerator.readCsv("data.csv")
                if(warning!=0){
                    Log.i(TAG,csvData.toString())
                }
                // Reset after use; the next message reassigns warning from its own JSON before
                // comparing it.
                warning = 0
                //拼接换行
                strValue += "\n"
                //写入文本文件
                csvGenerator.writeTextFile("data.txt",strValue)

            }
            // Reconnects by running connect again with the application context. This builds a new
            // client and a new paused alarm stream.
            override fun connectionLost(cause: Throwable?) {
                Log.d(TAG, "Connection lost $cause")
                val applicationContext = activity.applicationContext
                connect(player,snd_id,activity,csvGenerator,applicationContext)

            }

            override fun deliveryComplete(token: IMqttDeliveryToken?) {
            }
        })


        // Credentials are sent with the connect request.
        val mqttConnectOptions = MqttConnectOptions().apply {
            userName = "emqx"
            password = "YOUR_MQTT_PASSWORD".toCharArray()

        }

        try {
            // Subscribing is done only after a successful connect, because the client must be
            // connected first. A failure is only logged and is not retried here.
            mqttClient.connect(mqttConnectOptions, null, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken?) {
                    Log.d(TAG, "Connection success")
                    val topic = activity.resources.getString(R.string.iotTopic)
                    subscribe(topic)
                }

                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                    Log.d(TAG, "Connection failure")
                }
            })
        } catch (e: MqttException) {
            e.printStackTrace()
        }
    }


    /**
     * Unsubscribes asynchronously and only logs the result.
     */
    private fun unsubscribe(topic: String) {
        try {
            mqttClient.unsubscribe(topic,null,object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken?) {
                    Log.d(TAG, "Unsubscribed to $topic")
                }

                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                    Log.d(TAG, "Failed to unsubscribe $topic")
                }
            })
        } catch (e: MqttException) {
            e.printStackTrace()
        }
    }



}
