/*
 * Shared setup for the Robolectric tests: a JUnit rule that runs a local mosquitto for each test,
 * helpers that poll a condition for up to ten seconds, and a way to start MainActivity. The rule's
 * before starts the broker and blocks until its port accepts connections. Its after disconnects
 * MainActivity's shared client and then kills the broker. The app's MQTT callbacks are posted to
 * the main looper, so any wait on the app's reaction must use turnUntil rather than waitUntil.
 */
package com.dravovel.firedetection

import android.content.ContentValues
import android.os.Looper
import java.net.Socket
import java.net.URI
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.Assert.fail
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Debian's mosquitto as a child process of each test, on the port of the broker setting. After the
 * test, the app's client is disconnected first, so that stopping the broker leaves no reconnect behind.
 */
class Broker : ExternalResource() {
    /**
     * The broker listens on the port of the same serverUri string the app connects to, and clients
     * in the tests use this URI too.
     */
    val uri: String = RuntimeEnvironment.getApplication().getString(R.string.serverUri)
    private val address = URI(uri)
    private var process: Process? = null

    override fun before() = start()

    override fun after() {
        // A test may have disconnected the app's client already.
        runCatching { disconnectApp() }
        stop()
    }

    fun start() {
        // Output and errors are merged and discarded, so nothing has to read the child's pipes.
        process = ProcessBuilder("mosquitto", "-p", address.port.toString())
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        // Start returns only once a TCP connection to the port succeeds, which means the broker is
        // accepting clients; otherwise the test fails after ten seconds.
        waitUntil { runCatching { Socket(address.host, address.port).close() }.isSuccess }
    }

    fun stop() {
        process?.destroy()
        // Waiting for the exit means the old broker is gone before start may be called again, as
        // the reconnect test does.
        process?.waitFor()
    }

    /**
     * waitForCompletion blocks until Paho has finished disconnecting, so no later step races the
     * disconnect.
     */
    fun disconnectApp() = MainActivity.mqttClient.disconnect(null, null).waitForCompletion()

    /** A client of the test's own, standing in for the sensor board or for the board's command side. */
    fun client() = MqttClient(uri, MqttClient.generateClientId(), MemoryPersistence()).apply { connect() }
}

/** Waits until the condition holds, failing after ten seconds. */
fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        if (System.currentTimeMillis() > end) fail("timed out")
        // The condition is polled every 20 ms.
        Thread.sleep(20)
    }
}

/** Turns the main looper, where the app's MQTT callbacks run, until the condition holds. */
fun turnUntil(condition: () -> Boolean) = waitUntil {
    // Runs every task posted to the main looper, such as MQTT callbacks, before the condition is
    // checked.
    shadowOf(Looper.getMainLooper()).idle()
    condition()
}

/** How many times MainActivity has subscribed, read from its log. */
fun subscriptions() = ShadowLog.getLogsForTag(ContentValues.TAG).count { it.msg.startsWith("Subscribed to") }

/** Starts the app as its launcher does and turns the looper until it has subscribed. */
fun startApp(): MainActivity {
    // The log holds every subscription in the test, so only a count higher than the one taken
    // before this start shows that this activity subscribed.
    val subscribed = subscriptions()
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    turnUntil { subscriptions() > subscribed }
    return activity
}
