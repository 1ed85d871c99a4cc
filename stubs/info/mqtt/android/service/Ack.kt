// Stand-in for the Android MQTT service library's Ack, which no registry here serves: only the
// value the app passes. Paho acknowledges each message itself, which is what AUTO_ACK asks for.
package info.mqtt.android.service

/**
 * Only AUTO_ACK exists here; the library's Ack also has MANUAL_ACK.
 */
enum class Ack {
    AUTO_ACK
}
