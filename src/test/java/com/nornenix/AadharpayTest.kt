/*
 * Robolectric tests of the Aadhaar Pay screen against the gateway that GatewayTest starts. The
 * first step takes Aadhaar, mobile and device, and RD INFO then reveals the bank and amount form.
 * Confirm runs INFO and CAPTURE again before the payment is posted. The tests pin the validation
 * order, the receipt HTML and its printing, and the reset to the first step after any gateway
 * reply.
 */
package com.nornenix

import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.Spinner

import androidx.appcompat.widget.AppCompatCheckBox

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PrintableWebView::class])
class AadharpayTest : GatewayTest() {
    private fun openPay(): NPAdharpay {
        val pay = open(NPAdharpay::class.java)
        // The bank list loads over the network after the screen opens, so picking a bank must wait
        // for it.
        waitUntil { pay.bankList.isNotEmpty() }
        return pay
    }

    /** First step, bank and amount: the form is ready for Confirm. */
    private fun NPAdharpay.fill(amount: Int = R.id.fivehundred, pickBank: Boolean = true) {
        text(R.id.npet_uid, "999971658847")
        text(R.id.npet_mobile, "9876543210")
        chooseDevice(this)
        tap(R.id.npaepsaddmoney_btn)
        ready(this)
        assertEquals(View.VISIBLE, findViewById<View>(R.id.llbank).visibility)
        val field = findViewById<AutoCompleteTextView>(R.id.bankList)
        assertEquals(3, field.adapter.count)
        if (pickBank) {
            // The test fires the listener directly with position 2, without opening the drop-down,
            // so the third bank loaded must be Bank of Baroda.
            field.onItemClickListener.onItemClick(null, null, 2, 0)
            assertEquals("Bank of Baroda", bankName)
        }
        tap(amount)
    }

    private fun NPAdharpay.confirm(pidData: String = pid) {
        tap(R.id.buttonConfirm)
        ready(this)
        captured(this, pidData)
    }

    private fun assertReset(pay: NPAdharpay) {
        assertEquals(View.GONE, pay.findViewById<View>(R.id.llbank).visibility)
        assertEquals("", pay.findViewById<EditText>(R.id.npet_uid).text.toString())
        assertTrue(pay.firstStep)
    }

    @Test
    fun aadhaarPayPostsMethod5AndPrintsItsReceipt() {
        val pay = openPay()
        pay.fill()
        pay.confirm()
        // The first dialog is the confirmation listing the amount, and clicking it sends the
        // payment.
        assertTrue(message().contains("Amount : 500"))
        click()
        assertEquals("Aadhaar Pay of Rs 500 successful. Balance: Rs 300\n DO you want reciept ?", message())
        // Answering yes to the receipt question loads the receipt into a WebView rather than
        // showing a dialog, so there is no reply to wait for.
        click(waitForReply = false)
        assertReset(pay)
        val html = loaded(pay, "webView")
        assertTrue(html.contains(">Aadhaar Pay<") && html.contains(">999971658847<") && html.contains(">300<"))
        assertTrue(html.contains("images/aeps_logo.png"))
        assertPrinted(pay, "webView")
    }

    @Test
    fun unknownReceiptShowsItsMessage() {
        val pay = openPay()
        pay.fill()
        pay.confirm()
        click()
        // The restarted gateway has no record of the payment, so the receipt request is expected
        // to come back as not found.
        gateway.stop()
        startGateway()
        click(waitForReply = true)
        assertEquals("No transaction found", message())
    }

    @Test
    fun pidWithoutErrCode0IsRefused() {
        val pay = openPay()
        pay.fill()
        // Only errCode differs from the good PID data, so the refusal comes from that value alone.
        pay.confirm(pid.replace("errCode=\"0\"", "errCode=\"730\""))
        assertEquals("Capture Failed", message())
    }

    @Test
    fun gatewayRepliesResetTheFormAfterTheirDialog() {
        val pay = openPay()
        // Each pair is a reply and the message it should show. null keeps the real gateway, whose
        // answer for 5000 is a balance error. A JSON object is shown with its braces removed,
        // while plain text and broken JSON are shown as sent.
        for ((reply, shown) in listOf(null to "Insufficient balance", "{\"Msg\":\"Try later\"}" to "\"Msg\":\"Try later\"",
            "Service unavailable" to "Service unavailable", "{Try later" to "{Try later")) {
            reply?.let { gatewayReplies(it) }
            pay.fill(R.id.txt_fivethousand)
            pay.confirm()
            click()
            assertEquals(shown, message())
            click(waitForReply = false)
            assertReset(pay)
        }
        // The form is back at its first step, so fill runs again and skips the bank to reach the
        // bank check.
        pay.fill(pickBank = false)
        pay.tap(R.id.buttonConfirm)
        assertEquals("Please Select Bank", message())
    }

    @Test
    fun validationMessagesInTheirOrder() {
        val pay = openPay()
        val checks = listOf(R.id.chkAgentConsent to "Please Accept Agent Consent.", R.id.chkCustomerConsent to "Please Accept Customer Consent.")
        pay.fill()
        for ((box, expected) in checks) {
            pay.findViewById<AppCompatCheckBox>(box).isChecked = false
            pay.tap(R.id.buttonConfirm)
            assertEquals(expected, message())
            pay.findViewById<AppCompatCheckBox>(box).isChecked = true
        }
        pay.text(R.id.npet_mobile, "")
        pay.tap(R.id.buttonConfirm)
        assertEquals("Please enter a 10 digit mobile number", message())
        chooseDevice(pay, 0)
        pay.tap(R.id.buttonConfirm)
        assertEquals("Please Select Device Type", message())
        pay.text(R.id.npet_uid, "")
        pay.tap(R.id.npaepsaddmoney_btn)
        assertEquals("Please enter Aadhaar number", message())
    }

    @Test
    fun rdServiceFailuresShowMessages() {
        val pay = openPay()
        pay.fill()
        assertRdFailures(pay) { pay.tap(R.id.buttonConfirm) }
    }

    @Test
    fun chosenDeviceIsSelectedOnTheNextLaunch() {
        chooseDevice(openPay(), 2)
        assertEquals(2, openPay().findViewById<Spinner>(R.id.npserviceOption).selectedItemPosition)
    }
}
