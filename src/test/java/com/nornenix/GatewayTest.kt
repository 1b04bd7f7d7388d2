package com.nornenix

import android.os.Looper

import com.nornenix.model.AepsSession

import gateway.AepsGateway

import org.junit.After
import org.junit.Before
import org.robolectric.Shadows.shadowOf

import java.nio.file.Paths

/** Starts the gateway stand-in on a free loopback port and points the session at it. */
abstract class GatewayTest {
    lateinit var gateway: AepsGateway

    @Before
    fun startGateway() {
        gateway = AepsGateway(0, "SSN1", "KEY1", Paths.get("stubs/gateway/gateway.json"))
        AepsSession.setSessionId("SSN1")
        AepsSession.setAuthKey("KEY1")
        AepsSession.setThemeColor("#1565C0")
        AepsSession.setGatewayUrl(gateway.url())
    }

    @After
    fun stopGateway() = gateway.stop()

    /** Runs the main looper until condition holds, as replies arrive from the gateway's thread. */
    fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }
}
