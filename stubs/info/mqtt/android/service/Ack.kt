// Stand-in for the Android MQTT service library's Ack, which no registry here serves: only the
// value the app passes. With AUTO_ACK every message counts as handled once the callback returns.
package info.mqtt.android.service

enum class Ack {
    AUTO_ACK
}
