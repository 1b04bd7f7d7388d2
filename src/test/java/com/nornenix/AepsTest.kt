/*
 * Robolectric tests of the AEPS screen's cash withdrawal, balance enquiry and mini statement
 * against the gateway GatewayTest starts. Each flow runs the first step, which takes Aadhaar,
 * mobile and device and then RD INFO, to reveal the bank and amount form. Confirm then runs INFO,
 * CAPTURE and a confirmation dialog before the gateway's reply shows. Further tests cover bank
 * filtering, the reset, the quick amount chips, the validation order, faulty gateway replies and
 * the device choice kept between launches.
 */
package com.nornenix

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.widget.AppCompatCheckBox

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PrintableWebView::class])
class AepsTest : GatewayTest() {
    private fun openAeps(): NPAeps {
        val aeps = open(NPAeps::class.java)
        waitUntil { aeps.bankList.isNotEmpty() }
        return aeps
    }

    /** First step: customer, device, then INFO reveals the form. */
    private fun NPAeps.firstStep(aadhaar: String = "999941057058") {
        text(R.id.npet_uid, aadhaar)
        text(R.id.npet_mobile, "9876543210")
        chooseDevice(this)
        tap(R.id.npaepsaddmoney_btn)
        ready(this)
    }

    private fun NPAeps.pickBank(name: String) {
        val field = findViewById<AutoCompleteTextView>(R.id.bankList)
        // The position is found by name, so it follows the order of the gateway's list, and first
        // throws if the bank is absent.
        val position = (0 until field.adapter.count).first { bankAdapter!!.getItem(it)!!.bankName == name }
        field.onItemClickListener.onItemClick(null, null, position, 0)
    }

    /** Confirm -> INFO -> CAPTURE -> confirmation -> POST; the gateway's reply shows. */
    private fun NPAeps.confirm() {
        tap(R.id.buttonConfirm)
        ready(this)
        captured(this)
        click()
    }

    @Test
    fun bankListLoadsIntoTheBankField() {
        val aeps = openAeps()
        val banks = aeps.findViewById<AutoCompleteTextView>(R.id.bankList).adapter
        assertEquals(3, banks.count)
        // Setting the text starts the adapter's filter, and the count drops only once its results
        // are published on the main looper, which is why the test waits.
        aeps.findViewById<AutoCompleteTextView>(R.id.bankList).setText("punjab")
        waitUntil { banks.count == 1 }
        assertEquals("Punjab National Bank", aeps.bankAdapter!!.getItem(0)!!.bankName)
    }

    @Test
    fun bankListReplyThatIsNotAnArrayIsShown() {
        gatewayReplies("Bank list unavailable")
        open(NPAeps::class.java)
        // A reply that is not a JSON array is shown as it is, so the test waits for that dialog
        // instead of for banks.
        waitUntil { dialog() != null && message() == "Bank list unavailable" }
    }

    @Test
    fun cashWithdrawalPostsAndPrintsItsReceipt() {
        val aeps = openAeps()
        aeps.firstStep()
        assertEquals(View.VISIBLE, aeps.findViewById<View>(R.id.llbank).visibility)
        // The method code follows the transaction type spinner: position 0 gives 2, position 1
        // gives 3 and position 2 gives 4.
        assertEquals("2", aeps.method)
        aeps.pickBank("State Bank of India")
        aeps.tap(R.id.fivehundred)
        aeps.confirm()
        assertEquals("Cash Withdrawal of Rs 500 successful. Balance: Rs 9500\n DO you want reciept ?", message())
        click(waitForReply = false)
        assertEquals(View.GONE, aeps.findViewById<View>(R.id.llbank).visibility)
        assertEquals("", aeps.findViewById<EditText>(R.id.npet_uid).text.toString())
        val html = loaded(aeps, "receiptView")
        // The receipt joins two reference values with a bar and shows the amount as a decimal,
        // 500.0, next to the balance of 9500.
        assertTrue(html.contains(">TRN000001 | AR00000001<") && html.contains(">9500<") && html.contains(">500.0<"))
        assertTrue(html.contains("images/aeps_logo.png"))
        assertPrinted(aeps, "receiptView")
        // Once printing starts, the screen drops its receipt WebView, so the field reads null
        // again.
        assertEquals(null, ReflectionHelpers.getField<WebView?>(aeps, "receiptView"))
    }

    @Test
    fun balanceEnquiryShowsTheBalance() {
        val aeps = openAeps()
        aeps.firstStep()
        aeps.findViewById<Spinner>(R.id.sp_trntype).setSelection(1)
        // Spinner selection callbacks are posted, so the looper must run before method changes.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("3", aeps.method)
        aeps.pickBank("Punjab National Bank")
        aeps.confirm()
        assertEquals("Balance: Rs 2500\n DO you want reciept ?", message())
    }

    @Test
    fun miniStatementPrintsTheHtml() {
        val aeps = openAeps()
        aeps.firstStep()
        aeps.pickBank("State Bank of India")
        aeps.tap(R.id.txt_twothousand)
        aeps.confirm()
        // Declining the receipt keeps the customer and bank, so the mini statement follows at
        // once. It then lists the 2000 withdrawal, which left 8000.
        click(AlertDialog.BUTTON_NEGATIVE, waitForReply = false)
        aeps.findViewById<Spinner>(R.id.sp_trntype).setSelection(2)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("4", aeps.method)
        aeps.tap(R.id.buttonConfirm)
        ready(aeps)
        captured(aeps)
        // For a mini statement, accepting the confirmation loads the statement HTML directly, with
        // no receipt question, and resets the form.
        click(waitForReply = false)
        assertTrue(loaded(aeps, "receiptView").contains("<td>Cash Withdrawal</td><td>2000</td><td>8000</td>"))
        assertPrinted(aeps, "receiptView")
        assertEquals(View.GONE, aeps.findViewById<View>(R.id.llbank).visibility)
    }

    @Test
    fun resetReturnsToTheFirstStep() {
        val aeps = openAeps()
        aeps.firstStep()
        aeps.pickBank("State Bank of India")
        aeps.tap(R.id.fivehundred)
        // Unchecking a consent box lets the test show that reset checks it again.
        aeps.findViewById<AppCompatCheckBox>(R.id.chkAgentConsent).isChecked = false
        aeps.tap(R.id.buttonReset)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, aeps.findViewById<View>(R.id.llbank).visibility)
        assertEquals(View.GONE, aeps.findViewById<View>(R.id.buttonConfirm).visibility)
        assertEquals(View.VISIBLE, aeps.findViewById<View>(R.id.npaepsaddmoney_btn).visibility)
        for (id in listOf(R.id.npet_uid, R.id.npet_mobile, R.id.npet_walletamount, R.id.bankList)) {
            assertEquals("", aeps.findViewById<TextView>(id).text.toString())
        }
        // Reset also clears the chosen bank's IIN to 0 and its name to empty.
        assertEquals(0L, aeps.bin)
        assertEquals("", aeps.bankName)
        assertTrue(aeps.findViewById<AppCompatCheckBox>(R.id.chkAgentConsent).isChecked)
        assertEquals(0, aeps.findViewById<Spinner>(R.id.npserviceOption).selectedItemPosition)
        assertTrue(aeps.firstStep)
    }

    @Test
    fun quickAmountChipsSetTheirStrings() {
        val aeps = openAeps()
        // Each chip replaces the amount text rather than adding to it, so each tap in turn shows
        // only its own string from this map.
        val chips = mapOf(R.id.fivehundred to "500", R.id.thousand to "1500", R.id.hundred to "1000",
            R.id.txt_twothousand to "2000", R.id.txt_threethousand to "3000", R.id.txt_fivethousand to "5000")
        for ((chip, amount) in chips) {
            aeps.tap(chip)
            assertEquals(amount, aeps.amountField.text.toString())
        }
    }

    @Test
    fun validationMessagesInTheirOrder() {
        // Each fault is added while later faults are still present. A message therefore proves its
        // check runs first: the short mobile number is reported while no bank is chosen, and the
        // empty Aadhaar while the mobile is still bad.
        val aeps = openAeps()
        aeps.tap(R.id.npaepsaddmoney_btn)
        assertMessage("Please enter Aadhaar number")
        aeps.text(R.id.npet_uid, "999941057058")
        aeps.tap(R.id.npaepsaddmoney_btn)
        assertMessage("Please enter a 10 digit mobile number")
        aeps.text(R.id.npet_mobile, "9876543210")
        aeps.tap(R.id.npaepsaddmoney_btn)
        assertMessage("Please Select Device Type")
        aeps.firstStep()
        val checks = listOf(R.id.chkAgentConsent to "Please Accept Agent Consent.", R.id.chkCustomerConsent to "Please Accept Customer Consent.")
        for ((box, expected) in checks) {
            aeps.findViewById<AppCompatCheckBox>(box).isChecked = false
            aeps.tap(R.id.buttonConfirm)
            assertMessage(expected)
            aeps.findViewById<AppCompatCheckBox>(box).isChecked = true
        }
        aeps.tap(R.id.buttonConfirm)
        assertMessage("Please enter amount")
        aeps.text(R.id.npet_walletamount, "0")
        aeps.tap(R.id.buttonConfirm)
        assertMessage("Please enter a correct amount")
        aeps.text(R.id.npet_walletamount, "100")
        aeps.tap(R.id.buttonConfirm)
        assertMessage("Please Select Bank")
        aeps.text(R.id.npet_mobile, "98765")
        aeps.tap(R.id.buttonConfirm)
        assertMessage("Please enter a 10 digit mobile number")
        chooseDevice(aeps, 0)
        aeps.tap(R.id.buttonConfirm)
        assertMessage("Please Select Device Type")
        aeps.text(R.id.npet_uid, "")
        aeps.tap(R.id.buttonConfirm)
        assertMessage("Please enter Aadhaar number")
    }

    @Test
    fun emptyBankListStopsTheFirstStep() {
        // An empty array loads no banks, so the first step stops with its own message and does not
        // reveal the form.
        gatewayReplies("[]")
        val aeps = open(NPAeps::class.java)
        // With no banks to wait for, the closed progress dialog is the sign that loading has
        // finished.
        waitUntil { !aeps.progressDialog.isShowing }
        aeps.text(R.id.npet_uid, "999941057058")
        aeps.text(R.id.npet_mobile, "9876543210")
        chooseDevice(aeps)
        aeps.tap(R.id.npaepsaddmoney_btn)
        assertMessage("Bank List is Not Found Please Try After Some time")
    }

    @Test
    fun gatewayErrorsAndOtherRepliesShowTheirDialogs() {
        val aeps = openAeps()
        aeps.firstStep()
        aeps.pickBank("State Bank of India")
        // An amount above the customer's balance is expected to draw the gateway's balance error.
        aeps.text(R.id.npet_walletamount, "20000")
        aeps.confirm()
        assertMessage("Insufficient balance")
        // After each reply dialog the form stays on its second step, so confirm can run again with
        // the next fixed reply.
        gatewayReplies("{\"Msg\":\"Try later\"}")
        aeps.confirm()
        assertMessage("\"Msg\":\"Try later\"")
        gatewayReplies("Service unavailable")
        aeps.confirm()
        assertMessage("Service unavailable")
        gatewayReplies("{Try later")
        aeps.confirm()
        assertMessage("{Try later")
    }

    @Test
    fun rdServiceFailuresShowMessages() {
        val aeps = openAeps()
        aeps.firstStep()
        aeps.pickBank("State Bank of India")
        aeps.tap(R.id.fivehundred)
        assertRdFailures(aeps) { aeps.tap(R.id.buttonConfirm) }
    }

    @Test
    fun chosenDeviceIsSelectedOnTheNextLaunch() {
        // The choice is made on one launch and read back from a new instance, so it must outlive
        // the activity.
        chooseDevice(openAeps(), 3)
        assertEquals(3, openAeps().findViewById<Spinner>(R.id.npserviceOption).selectedItemPosition)
    }
}
