// Stand-in for the Android MQTT service library's MqttAndroidClient, which no registry here serves.
// It hands each call on to Paho's MqttAsyncClient (messages kept in memory) and, like the Android
// client, delivers every callback and action listener on the main thread.
package info.mqtt.android.service

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

/**
 * context and ackType are ignored here. The library's client uses the context to bind its
 * MqttService, while this stub calls Paho in the same process.
 */
class MqttAndroidClient(context: Context, serverURI: String, clientId: String, ackType: Ack) {
    private val client = MqttAsyncClient(serverURI, clientId, MemoryPersistence())
    private val mainThread = Handler(Looper.getMainLooper())

    fun setCallback(callback: MqttCallback) {
        client.setCallback(object : MqttCallback {
            override fun connectionLost(cause: Throwable?) {
                mainThread.post { callback.connectionLost(cause) }
            }

            override fun messageArrived(topic: String?, message: MqttMessage?) {
                mainThread.post { callback.messageArrived(topic, message) }
            }

            override fun deliveryComplete(token: IMqttDeliveryToken?) {
                mainThread.post { callback.deliveryComplete(token) }
            }
        })
    }

    fun connect(options: MqttConnectOptions, userContext: Any?, listener: IMqttActionListener?): IMqttToken =
        client.connect(options, userContext, onMainThread(listener))

    fun subscribe(topic: String, qos: Int, userContext: Any?, listener: IMqttActionListener?): IMqttToken =
        client.subscribe(topic, qos, userContext, onMainThread(listener))

    fun unsubscribe(topic: String, userContext: Any?, listener: IMqttActionListener?): IMqttToken =
        client.unsubscribe(topic, userContext, onMainThread(listener))

    fun publish(topic: String, message: MqttMessage, userContext: Any?, listener: IMqttActionListener?): IMqttDeliveryToken =
        client.publish(topic, message, userContext, onMainThread(listener))

    fun disconnect(userContext: Any?, listener: IMqttActionListener?): IMqttToken =
        client.disconnect(userContext, onMainThread(listener))

    private fun onMainThread(listener: IMqttActionListener?) = listener?.let {
        object : IMqttActionListener {
            override fun onSuccess(asyncActionToken: IMqttToken?) {
                mainThread.post { it.onSuccess(asyncActionToken) }
            }

            override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                mainThread.post { it.onFailure(asyncActionToken, exception) }
            }
        }
    }
}
