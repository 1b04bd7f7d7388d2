/*
 * Robolectric tests of agent authentication. The screen opens with the agent's Aadhaar, mobile, a
 * method code and the next page's name. On Confirm it runs RD INFO and CAPTURE, asks for
 * confirmation and posts to the gateway. On success it starts NPAeps and finishes, and any other
 * reply shows its text in a dialog.
 */
package com.nornenix

import android.view.View
import android.widget.Spinner

import com.nornenix.model.AepsSession

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AuthenticationTest : GatewayTest() {
    private fun openAuth(method: String = "11", aadhaar: String = "999941057058", mobile: String = "9876543210") =
        open(NPAepsFAAuthentication::class.java, "AANO" to aadhaar, "Mob" to mobile, "Method" to method, "nextpagenm" to "AEPS")

    private fun authenticate(auth: NPAepsFAAuthentication) {
        chooseDevice(auth)
        auth.findViewById<View>(R.id.buttonConfirm).performClick()
        ready(auth)
        captured(auth)
        // The confirmation dialog shows the Aadhaar number passed in the launch intent.
        assertTrue(message().contains("AadhaarNo : 999941057058"))
        click()
    }

    @Test
    fun successOpensTheNextPage() {
        val auth = openAuth()
        authenticate(auth)
        assertEquals("Agent authenticated", message())
        click(waitForReply = false)
        val next = shadowOf(auth).nextStartedActivity
        assertEquals(NPAeps::class.java.name, next.component!!.className)
        // The next page gets Home as its page name, not the AEPS name passed in nextpagenm.
        assertEquals("Home", next.getStringExtra("pagenm"))
        assertTrue(auth.isFinishing)
    }

    @Test
    fun successForAnotherMethodIsResentAsMethod11() {
        val auth = openAuth(method = "10")
        authenticate(auth)
        // A success under method 10 brings one more dialog. Clicking it resends the request as
        // method 11, and that success then opens the next page.
        click()
        assertEquals("11", auth.authMethod)
        assertEquals("Agent authenticated", message())
        click(waitForReply = false)
        assertEquals(NPAeps::class.java.name, shadowOf(auth).nextStartedActivity.component!!.className)
    }

    @Test
    fun gatewayRepliesShowTheirDialogs() {
        // A key the gateway does not expect draws the expired-session reply. The later calls go to
        // fixed-reply servers instead.
        AepsSession.setAuthKey("OTHER")
        authenticate(openAuth())
        assertEquals("Session expired, please log in again", message())
        gatewayReplies("{\"Msg\":\"Try later\"}")
        authenticate(openAuth())
        assertEquals("\"Msg\":\"Try later\"", message())
        gatewayReplies("Service unavailable")
        authenticate(openAuth())
        assertEquals("Service unavailable", message())
        gatewayReplies("{Try later")
        authenticate(openAuth())
        assertEquals("{Try later", message())
    }

    @Test
    fun validationMessagesInOrder() {
        // Aadhaar is checked first, then the device, then the mobile number, and each case keeps
        // the earlier fields valid.
        openAuth(aadhaar = "").findViewById<View>(R.id.buttonConfirm).performClick()
        assertMessage("Please enter Aadhaar number")
        openAuth().findViewById<View>(R.id.buttonConfirm).performClick()
        assertMessage("Please Select Device Type")
        val auth = openAuth(mobile = "98765")
        chooseDevice(auth)
        auth.findViewById<View>(R.id.buttonConfirm).performClick()
        assertMessage("Please enter a 10 digit mobile number")
    }

    @Test
    fun rdServiceFailuresShowMessages() {
        val auth = openAuth()
        chooseDevice(auth)
        assertRdFailures(auth) { auth.findViewById<View>(R.id.buttonConfirm).performClick() }
    }

    @Test
    fun chosenDeviceIsSelectedOnTheNextLaunch() {
        chooseDevice(openAuth(), 2)
        assertEquals(2, openAuth().findViewById<Spinner>(R.id.npserviceOption).selectedItemPosition)
    }
}
