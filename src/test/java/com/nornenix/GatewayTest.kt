/*
 * Base for the screen tests. Before each test it starts AepsGateway with a known session id and
 * key and points AepsSession at it. After each test it stops that gateway and the fixed-reply
 * server, if any. Helpers open screens with extras, answer the RD INFO and CAPTURE intents, and
 * read and click the latest AlertDialog. Replies arrive on other threads, so every wait runs the
 * main looper repeatedly, not once.
 */
package com.nornenix

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.Spinner

import com.nornenix.model.AepsSession
import com.sun.net.httpserver.HttpServer

import gateway.AepsGateway

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.util.ReflectionHelpers

import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Paths

/**
 * Starts the gateway stand-in on a free loopback port, points the session at it, and plays the
 * RD service's part for the screens.
 */
abstract class GatewayTest {
    lateinit var gateway: AepsGateway
    private var fixedReply: HttpServer? = null

    /**
     * Sample PID data whose errCode 0 marks a good capture; tests swap that value to test refusal.
     */
    val pid = "<PidData><Resp errCode=\"0\" errInfo=\"Success\" fCount=\"1\" fType=\"2\" nmPoints=\"40\" qScore=\"80\"/>" +
            "<Skey ci=\"20250101\">c2tleQ==</Skey><Data type=\"X\">ZGF0YQ==</Data></PidData>"

    @Before
    fun startGateway() {
        // Port 0 picks a free port. The id and key must equal the session values set below, or the
        // gateway answers differently.
        gateway = AepsGateway(0, "SSN1", "KEY1", Paths.get("stubs/gateway/gateway.json"))
        AepsSession.setSessionId("SSN1")
        AepsSession.setAuthKey("KEY1")
        AepsSession.setThemeColor("#1565C0")
        AepsSession.setGatewayUrl(gateway.url())
    }

    @After
    fun stopGateway() {
        gateway.stop()
        fixedReply?.stop(0)
    }

    /** Points the session at a server that answers every request with body, as a faulty gateway would. */
    fun gatewayReplies(body: String) {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // The server reads the whole request body before answering and ignores it, so every
        // request gets the same reply.
        server.createContext("/") { exchange ->
            exchange.requestBody.readAllBytes()
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        fixedReply = server
        // The URL has no trailing slash, as callService expects.
        AepsSession.setGatewayUrl("http://127.0.0.1:" + server.address.port)
    }

    fun <T : Activity> open(screen: Class<T>, vararg extras: Pair<String, String>): T {
        val intent = Intent(RuntimeEnvironment.getApplication(), screen)
        extras.forEach { intent.putExtra(it.first, it.second) }
        // setup() takes the activity through create, start and resume until it is visible.
        return Robolectric.buildActivity(screen, intent).setup().get()
    }

    /** Runs the main looper until condition holds, as replies arrive from the gateway's thread. */
    fun waitUntil(condition: () -> Boolean) {
        // After at most ten seconds the wait fails. Each pass runs the looper, tests the
        // condition, then sleeps so other threads can deliver.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    /**
     * Position 1 is a chosen device, and the tests use position 0 to clear the choice.
     */
    fun chooseDevice(activity: Activity, position: Int = 1) {
        activity.findViewById<Spinner>(R.id.npserviceOption).setSelection(position)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Answers the RD intent that the screen started last (INFO or CAPTURE, inside a chooser) as the
     * RD service app would, and returns that intent.
     */
    fun rdReply(activity: Activity, resultCode: Int, vararg extras: Pair<String, String>): Intent {
        // The screen launches the RD intent inside a chooser. The reply goes to the chooser
        // intent, and the RD intent itself is read from EXTRA_INTENT.
        val started = shadowOf(activity).nextStartedActivityForResult
        val data = Intent()
        extras.forEach { data.putExtra(it.first, it.second) }
        shadowOf(activity).receiveResult(started.intent, resultCode, data)
        shadowOf(Looper.getMainLooper()).idle()
        return started.intent.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    /**
     * A READY status passes discovery. Tests can pass other device info to check what the capture
     * then asks for.
     */
    fun ready(activity: Activity, deviceInfo: String = "<DeviceInfo dpId=\"X\"/>") =
        rdReply(activity, Activity.RESULT_OK, "RD_SERVICE_INFO" to "<RDService status=\"READY\" info=\"X\"/>", "DEVICE_INFO" to deviceInfo)

    fun captured(activity: Activity, pidData: String = pid) = rdReply(activity, Activity.RESULT_OK, "PID_DATA" to pidData)

    fun dialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()

    fun message(): String = shadowOf(dialog()).message.toString()

    /** Clicks a button of the latest dialog and waits for what the gateway answers to show. */
    fun click(button: Int = AlertDialog.BUTTON_POSITIVE, waitForReply: Boolean = true) {
        val current = dialog()!!
        current.getButton(button).performClick()
        // Waiting for a dialog that is neither the clicked one nor a ProgressDialog skips the
        // progress shown during the request.
        if (waitForReply) waitUntil { dialog() !== current && dialog() !is ProgressDialog } else shadowOf(Looper.getMainLooper()).idle()
    }

    fun assertMessage(expected: String) = assertEquals(expected, message())

    fun Activity.text(id: Int, value: String) = findViewById<EditText>(id).setText(value)

    fun Activity.tap(id: Int) = findViewById<View>(id).performClick()

    /** The HTML that the WebView the screen holds in field loads, once it arrives. */
    fun loaded(activity: Activity, field: String): String {
        var html: String? = null
        waitUntil {
            // The WebView is read by field name, so the name must match the screen's. The field
            // stays null until the screen builds the page.
            html = ReflectionHelpers.getField<WebView?>(activity, field)?.let { shadowOf(it).lastLoadDataWithBaseURL?.data }
            html != null
        }
        return html!!
    }

    /** Finishes the page load of the WebView held in field: the screen hands it to PrintManager. */
    fun assertPrinted(activity: Activity, field: String) {
        val page = ReflectionHelpers.getField<WebView>(activity, field)
        PrintableWebView.printed.clear()
        // Finishing the load by hand fires the screen's client, which prints, and PrintableWebView
        // records the job name.
        shadowOf(page).webViewClient.onPageFinished(page, "about:blank")
        assertEquals(listOf("Document"), PrintableWebView.printed)
    }

    /**
     * RD NOTREADY, empty RD info, a cancelled discovery, a cancelled capture and an empty capture
     * each show their message; the capture asks with DEVICE_INFO's additional_info as CustOpts.
     */
    fun assertRdFailures(activity: Activity, startInfo: () -> Unit) {
        // Every case restarts discovery through startInfo. The cancelled and empty capture cases
        // need a READY INFO first.
        startInfo()
        rdReply(activity, Activity.RESULT_OK, "RD_SERVICE_INFO" to "<RDService status=\"NOTREADY\"/>")
        assertMessage("RD service is not ready, please connect the device")
        startInfo()
        rdReply(activity, Activity.RESULT_OK, "RD_SERVICE_INFO" to "")
        assertMessage("RD service status unknown, please try again")
        startInfo()
        rdReply(activity, Activity.RESULT_CANCELED)
        assertMessage("Service Discovery Failed! , please try again")
        startInfo()
        ready(activity)
        rdReply(activity, Activity.RESULT_CANCELED)
        assertMessage("Fingerprint capture failed! , please try again")
        startInfo()
        val info = ready(activity, "<DeviceInfo><additional_info><Param name=\"srno\" value=\"42\"/></additional_info></DeviceInfo>")
        assertEquals("in.gov.uidai.rdservice.fp.INFO", info.action)
        assertEquals("com.scl.rdservice", info.`package`)
        val capture = captured(activity, "")
        assertEquals("in.gov.uidai.rdservice.fp.CAPTURE", capture.action)
        assertEquals("com.scl.rdservice", capture.`package`)
        assertTrue(capture.getStringExtra("PID_OPTIONS")!!.contains("<CustOpts><Param name=\"srno\" value=\"42\"/></CustOpts>"))
        assertMessage("Empty data capture , please try again")
    }
}
