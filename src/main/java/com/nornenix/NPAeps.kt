/*
 * Runs an Aadhaar-enabled payment screen. It loads a bank list, collects the customer's Aadhaar
 * and mobile numbers, the fingerprint device app and the transaction type, asks that app for
 * device info and a fingerprint capture through startActivityForResult, and posts the captured
 * data to a gateway. Control runs from npaepsaddmoney_btn to INFO discovery to handleDeviceInfo,
 * whose first pass only reveals the form. From there it goes to buttonConfirm, INFO again,
 * CAPTURE, handleCaptureResult and postTransaction, whose reply may lead through
 * fetchTransactionRecord and handleStatusResponse to a printed receipt. The fields method, amount,
 * bin, bankName, pidData, devicePackage and firstStep carry state between these steps, which are
 * separate callbacks. The reset blocks set method back to "2", zero amount and bin, empty bankName
 * and pidData, and set firstStep to true.
 */
package com.nornenix

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.print.PrintAttributes
import android.print.PrintManager
import android.text.TextUtils
import android.util.Base64
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.AdapterView
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatCheckBox

import c.c.a.a.c_2

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.StringRequestListener
import com.nornenix.model.AepsSession
import com.nornenix.model.BankEntry
import com.nornenix.adapter.BankAdapter
import com.nornenix.adapter.OptionListAdapter
import com.nornenix.callback.ResponseCallback

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class NPAeps : MainActivity() {
    // Properties
    lateinit var progressDialog: ProgressDialog
    /**
     * Parsed from amountField by the buttonConfirm handler, and only when the field has text. Cash
     * withdrawal requires it to be above 0. It appears in the confirmation text and is sent as
     * AMT, and each reset block puts it back to 0.
     */
    var amount: Int = 0
    /**
     * Spinner positions of sp_trntype compared in onTransactionTypeChanged and the confirm
     * handler: 0 here, and 1 and 2 below for balance enquiry and mini statement. The
     * np_statusttOption array, once "All Type" is removed, must list its entries in that order for
     * the labels and method codes to match.
     */
    private var cashWithdrawType = 0
    /**
     * Assigned in onCreate before any listener that reads it is registered; being lateinit, any
     * earlier access would throw.
     */
    lateinit var amountField: EditText
    /**
     * Holds "2", "3" or "4", set from the chosen transaction type, and stays "" until the spinner
     * handler or the first discovery sets it. It goes out twice, as the Method query parameter and
     * as the Method JSON field, and postTransaction checks it for "4" to recognise a mini
     * statement reply.
     */
    var method: String = ""


    /**
     * Keeps the WebView built for printing referenced from the moment it is created until its page
     * finishes loading; the shown code never adds that WebView to the layout.
     */
    private var receiptView: WebView? = null
    /**
     * The two request codes only need to differ so onActivityResult can tell the INFO reply from
     * the CAPTURE reply.
     */
    private val discoveryRequestCode = 7006
    /**
     * Passed with the CAPTURE chooser in handleDeviceInfo and matched again in onActivityResult.
     */
    private val captureRequestCode = 7000
    /**
     * Set together with bin when a bank is picked in the bankList dropdown. An empty name or a bin
     * of 0 means no bank has been chosen, and cash withdrawal is refused in that state.
     */
    var bankName: String = ""
    /**
     * Created by fetchBankList only when at least one bank was returned; the dropdown click
     * handler reads items back from it by position.
     */
    var bankAdapter: BankAdapter? = null
    /**
     * IIN of the picked bank, sent as BIN; 0 is the reset value and counts as not chosen.
     */
    var bin: Long = 0
    /**
     * Starts as the raw PID_DATA text from the capture app and is replaced by its HTML-encoded
     * form before it is put into the request.
     */
    var pidData: String = ""
    /**
     * Package name from R.array.NPRDservicePackage for the chosen npserviceOption entry. Only that
     * spinner's listener sets it, and both the INFO and CAPTURE intents are pinned to it with
     * setPackage.
     */
    var devicePackage = ""
    /**
     * Compared with the sp_trntype position; selecting it sets method "3" and hides the amount
     * views.
     */
    private var balanceEnquiryType = 1
    /**
     * Compared with the sp_trntype position; selecting it sets method "4", whose reply
     * postTransaction treats as printable HTML.
     */
    private var miniStatementType = 2

    // Helper Functions
    private fun printWebView(webView: WebView) {
        // The print adapter is created only from Lollipop on, so printing starts only from
        // Lollipop on; below that this method does nothing.
        val printManager: PrintManager? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The print service is looked up from KitKat on. On Lollipop and above both this value
            // and the adapter are non-null, so the non-null assertions in the print call hold.
            getSystemService(PRINT_SERVICE) as PrintManager
        } else {
            null
        }
        val documentAdapter = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The adapter renders whatever the WebView has loaded at the time of the call, which
            // is why callers only invoke this from onPageFinished.
            webView.createPrintDocumentAdapter("Document")
        } else {
            null
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Both the print job and its document are named "Document", and an empty
            // PrintAttributes.Builder supplies the attributes.
            printManager!!.print("Document", documentAdapter!!, PrintAttributes.Builder().build())
        }
    }

    /**
     * Wraps an HTML fragment from the server in a full page and prints it once loading finishes.
     * postTransaction calls it only for a mini statement reply whose Success text starts with "<".
     */
    private fun showHtmlContent(htmlContent: String) {
        val webView = WebView(this)
        receiptView = webView
        webView.webViewClient = object : WebViewClient() {
            // Returning false lets the WebView load any navigated URL itself instead of handing it
            // to another app.
            override fun shouldOverrideUrlLoading(view: WebView, url: String) = false

            // Printing is started here so the print adapter sees the fully loaded page. Clearing
            // receiptView afterwards drops the only field reference to the WebView.
            override fun onPageFinished(view: WebView, url: String) {
                printWebView(view)
                receiptView = null
            }
        }
        // htmlContent is placed into the body verbatim, with no escaping, so its markup is
        // rendered as part of the page.
        val pdfContent =
            "<!DOCTYPE html><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title></title><style type=\"text/css\">" +
                    "\n body {font-family: 'Gill Sans', 'Gill Sans MT', Calibri, 'Trebuchet MS', sans-serif " +
                    "\n }" +
                    "\n.auto-style2 { text-align: justify; }" +
                    "\n.auto-style4 {text-align: right;height: 2px;margin-top: 0px; }" +
                    "\ntr { border-bottom: 1px solid black;border-collapse: collapse; }\n\u200b" +
                    ".newStyle1 {font-family: Georgia, \"Times New Roman\", Times, serif " +
                    "\n}" +
                    "\n.newStyle2 {" +
                    "\nborder-collapse: collapse;" +
                    "\n }" +
                    "\n</style><script type=\"text/javascript\"></script>" +
                    "\n</head>" +
                    "\n<body onload=\"gotoHtml()\">" +
                    "\n$htmlContent</body>" +
                    "\n</html>"
        // Loaded with a null base URL and a null history URL, declared as UTF-8 text.
        webView.loadDataWithBaseURL(null, pdfContent, "text/HTML", "UTF-8", null)
    }

    /**
     * Builds a fixed receipt table from the fields of a stored transaction and prints it the same
     * way showHtmlContent does. The rows come in this order: member, transaction id, type, date,
     * bank, customer number, Aadhaar number, bank reference, available balance, status, amount,
     * convenience fee, total. Each argument is concatenated into its own cell without escaping. A
     * null argument appears as the text "null" because that is how Kotlin string concatenation
     * renders null.
     */
    private fun showTransactionReceipt(
        memberCode: String?,
        transactionId: String?,
        transactionType: String?,
        transactionDate: String?,
        bankName: String?,
        mobileNumber: String?,
        aadhaarNumber: String?,
        bankReferenceNumber: String?,
        status: String?,
        amount: String?,
        serviceCharge: String?,
        totalAmount: String?,
        balance: String?
    ) {

        // Create a new WebView instance
        val webView = WebView(this)
        // Same retention as in showHtmlContent: the field holds the WebView until onPageFinished
        // clears it.
        receiptView = webView

        // Set up the WebViewClient to handle page load events
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String) = false

            // Printing waits for the page to finish so the logo image and table are in place
            // before the print adapter is made.
            override fun onPageFinished(view: WebView, url: String) {
                // Print the web view content
                printWebView(view)
                // Reset the receiptView property to null
                receiptView = null

            }
        }

        // Define the HTML content
        val pdfContent =
            "<!DOCTYPE html><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>AEPS</title><style type=\"text/css\">body {font-family: 'Gill Sans', 'Gill Sans MT', Calibri, 'Trebuchet MS', sans-serif;}.auto-style2 {text-align: justify;}.auto-style4 {text-align: right;height: 2px;margin-top: 0px;}tr {border-bottom: 1px solid black;border-collapse: collapse;}\u200b.newStyle1 {font-family: Georgia, \"Times New Roman\", Times, serif;}.newStyle2 {border-collapse: collapse;}</style></head><body ><table style=\"width: 500px; margin: 0px auto auto auto; border: none; height: 100px;\"><tr><td style=\"border-bottom: none\"><table ><tr><td class=\"auto-style2\">&nbsp;</td><td class=\"auto-style2\" id=\"baLogo\" style=\"text-align:center;\"><img alt=\"logo\" longdesc=\"logo comp\" src=\"file:///android_asset/images/aeps_logo.png\" style=\"height:70px;width:auto;\" /></td></tr></table></td></tr><tr><td><table style=\"width: 100%; padding: 3px 3px 3px 3px; border-top: none;margin-bottom: auto; border-radius: 10px 10px; height: 100px; align:center;\"><tr><td colspan=\"4\"><hr style=\"height:-12px\"/></td></tr><tr><td class=\"newStyle2\" colspan=\"1\" style=\"font-family:5px;\">Member</td><td class=\"auto-style2\">:</td><td id=\"txtMember\" colspan=\"1\">" +
                    memberCode +
                    "</td></tr><tr><td colspan=\"4\"><hr style=\"height: -12px\" /></td></tr><tr><td class=\"newStyle2\" colspan=\"1\" style=\"font-family:5px;\">Transaction ID</td><td class=\"auto-style2\">:</td><td id=\"txtTrnID\" colspan=\"1\">" +
                    transactionId +
                    "</td></tr><tr><td colspan=\"4\"><hr style=\"height: -12px\" /></td></tr><tr><td class=\"newStyle2\" colspan=\"1\" style=\"font-family:5px;\">Transaction Type</td><td class=\"auto-style2\">:</td><td id=\"txtTrnType\">" +
                    transactionType +
                    "</td></tr><tr><td colspan=\"4\"><hr style=\"height: -12px\" /></td></tr><tr><td class=\"newStyle2\" colspan=\"1\" style=\"font-family:5px;\">Transaction Date</td><td class=\"auto-style2\">:</td><td id=\"txtTrnDate\">" +
                    transactionDate +
                    "</td></tr><tr><td colspan=\"4\"><hr style=\"height: -12px\" /></td></tr><tr><td class=\"newStyle2\" colspan=\"1\" style=\"font-family:5px;\">Bank Name</td><td class=\"auto-style2\">:</td><td id=\"txtBankName\" colspan=\"1\">" +
                    bankName +
                    "</td></tr><tr><td colspan=\"4\"><hr style=\"height: -12px\" /></td></tr><tr><td class=\"newStyle2\" colspan=\"1\" style=\"font-family:5px;\">Customer No</td><td class=\"auto-style2\">:</td ><td id=\"txtMobileNo\" colspan=\"1\">" +
                    mobileNumber +
                    "</td></tr><tr><td colspan=\"4\"><hr style=\"height: -12px\" /></td></tr><tr><td class=\"newStyle2\" colspan=\"1\" style=\"font-family:5px;\">Aadhaar No</td><td class=\"auto-style2\">:</td><td id=\"txtAadhaarNo\" colspan=\"1\">" +
                    aadhaarNumber +
                    "</td></tr><tr><td colspan=\"4\"><hr style=\"height: -12px\" /></td></tr><tr><td class=\"newStyle2\" colspan=\"1\" style=\"font-family:5px;\">Bank Ref No</td><td class=\"auto-style2\">:</td><td id=\"txtBankRefNo\" colspan=\"1\">" +
                    bankReferenceNumber +
                    "</td></tr><tr><td colspan=\"4\"><hr style=\"height: -12px\" /></td></tr><tr><td class=\"newStyle2\" colspan=\"1\" style=\"font-family:5px;\">Available Balance</td><td class=\"auto-style2\">:</td><td id=\"txtBankRefNo\" colspan=\"1\">" +
                    balance +
                    "</td></tr><tr><td colspan=\"4\"><hr style=\"height: -12px\" /></td></tr><tr><td class=\"newStyle2\" colspan=\"1\" style=\"font-family:5px;\">Status</td><td class=\"auto-style2\">:</td><td id=\"txtStatus\">" +
                    status +
                    "</td></tr><tr><td colspan=\"4\"><hr style=\"height: -12px\" /></td></tr><tr><td class=\"newStyle2\" colspan=\"1\" style=\"font-family:5px;\">Amount</td><td class=\"auto-style2\">:</td><td id=\"txtAmount\">" +
                    amount +
                    "</td></tr><tr><td colspan=\"4\"><hr style=\"height: -12px\" /></td></tr><tr><td class=\"newStyle2\" colspan=\"1\" style=\"font-family:5px;\">Customer Convenience Fees</td><td class=\"auto-style2\">:</td><td id=\"txtSCharge\">" +
                    serviceCharge +
                    "</td></tr><tr><td colspan=\"4\"><hr style=\"height: -12px\" /></td></tr><tr><td class=\"newStyle2\" colspan=\"1\" style=\"font-family:5px;\">Total amount</td><td class=\"auto-style2\">:</td><td id=\"txtTotalAmount\">" +
                    totalAmount +
                    "</td></tr><tr><td colspan=\"4\"><hr style=\"height: -12px\" /></td></tr></table></td></tr><tr><td style=\"text-align: center\" id=\"txtFooter\"><font name=\"Times new Roman\"> <span class=\"newStyle1\">Thanks for your Business !</span> </font></td></tr></table></body></html>"

        // Define the base URL
        val baseUrl: String? = null

        // Load the data as a string into the WebView
        webView.loadDataWithBaseURL(baseUrl, pdfContent, "text/HTML", "UTF-8", null)
    }

    /**
     * Handles the CAPTURE reply routed from onActivityResult. It reads PID_DATA, builds a
     * confirmation text, HTML-encodes pidData, and configures a c_2 object. The lambda given to
     * that object's t member is where the request JSON is built and postTransaction is called, so
     * nothing is sent from this method directly.
     */
    private fun handleCaptureResult(data: Intent) {
        val extras = data.extras
        if (extras != null) {
            // If the view lookups below throw, dialogData stays "" and the flow still goes on to
            // the dialog with empty text.
            var dialogData = ""
            // A missing PID_DATA key yields the "" default, which falls into the empty-capture
            // branch at the end.
            pidData = extras.getString("PID_DATA", "")
            if (pidData != "" && pidData.isNotEmpty()) {
                try {
                    // Example for cash withdrawal of 500 at a bank named X: "Please Confirm
                    // Transaction", then "Type : Cash Withdraw", "Bank : X" and "Amount : 500" on
                    // the following lines, with the literal indentation spaces kept.
                    dialogData = "Please Confirm Transaction \n" +
                            "                Type : ${findViewById<TextView>(R.id.txnaction).text}" +
                            "\n                Bank : $bankName\n                 "

                    // The amount line is appended only when sp_trntype sits at cashWithdrawType,
                    // position 0.
                    if (findViewById<Spinner>(R.id.sp_trntype).selectedItemPosition == cashWithdrawType) {
                        dialogData += "Amount : $amount"
                    }
                } catch (e: NullPointerException) {
                    e.printStackTrace()
                    // The failure only produces a message here; execution then continues to the
                    // encoding and the dialog.
                    showMessage(
                        this,
                        resources.getString(R.string.nperror_occured),
                        R.drawable.nperror
                    )
                }
                // The PID XML is HTML-encoded before it goes into the request, so "<PidData>"
                // travels as "&lt;PidData&gt;". RDCI then sends it trimmed.
                pidData = TextUtils.htmlEncode(pidData)

                // The c_2 object is given the session dialog title and dialogData; its t lambda
                // below holds the request step.
                val dialog = c_2(this)
                dialog.m(AepsSession.getDialogTitle())
                dialog.k(dialogData)

                dialog.h(R.color.dialogInfoBackgroundColor)
                dialog.j(R.drawable.ic_dialog_info, R.color.white)
                dialog.g(true)
                dialog.u(getString(R.string.dialog_ok_button))
                dialog.w(R.color.dialogInfoBackgroundColor)
                dialog.v(R.color.white)

                // Runs later than the surrounding code, so it reads method, bin, bankName, amount
                // and pidData as they stand at that moment. UID and CNO are taken straight from
                // the two text fields at that time.
                dialog.t {

                    // Field names are those the gateway reads: session id and auth key from
                    // AepsSession, the method code, Aadhaar and mobile inputs, bank IIN and name,
                    // amount, a fixed TMD, location, and the encoded capture as RDCI.
                    val data1 = JSONObject()
                    try {
                        data1.put("SSNID", AepsSession.getSessionId())
                        data1.put("ASKEY", AepsSession.getAuthKey())
                        data1.put("Method", method)
                        data1.put("UID", findViewById<EditText>(R.id.npet_uid).text)
                        data1.put("CNO", findViewById<EditText>(R.id.npet_mobile).text)
                        data1.put("BIN", bin)
                        data1.put("BNM", bankName)
                        data1.put("AMT", amount)
                        data1.put("TMD", "31")
                        data1.put("LAT", AepsSession.getLatitude())
                        data1.put("LNG", AepsSession.getLongitude())
                        // trim strips leading and trailing whitespace and line breaks around the
                        // encoded PID block.
                        data1.put("RDCI", pidData.trim())
                    } catch (e: Exception) {
                        // A failed put is only logged; whatever fields were already added are
                        // still serialised and sent.
                        e.printStackTrace()
                    }

                    // Serialised once; this exact text is what gets Base64-encoded.
                    val requestJson = data1.toString()

                    // Produces standard Base64 with line wrapping (see encodeBase64), which is
                    // then sent as the CData form field.
                    val encoded = encodeBase64(requestJson)

                    // The string starts with "&", so for cash withdrawal the final URL ends in
                    // "AEPS1Service.ashx?&Method=2".
                    val queryString = """&Method=$method"""
                    // Base64.encodeToString never returns null for a byte array, so the non-null
                    // assertion on the String? result holds.
                    postTransaction(queryString, encoded!!)

                }
                dialog.n()

            } else {
                // With an empty capture no dialog is built and no request is sent.
                showMessage(
                    this, "Empty data capture , please try again", R.drawable.nperror
                )
            }
        }

    }

    /**
     * Handles the INFO reply in one of two modes, chosen by firstStep. On the first pass it only
     * reveals the transaction form and turns firstStep off. On later passes it builds a CAPTURE
     * intent for devicePackage, adds PID options carrying any additional_info from DEVICE_INFO,
     * and starts it under captureRequestCode. A NOTREADY status or an empty info string instead
     * leads to showMessage with an error text.
     */
    private fun handleDeviceInfo(data: Intent) {
        val extras = data.extras
        if (extras != null) {
            var displayInfo: String?
            var cdata: String? = ""
            var customOpts = ""
            // RD_SERVICE_INFO is read twice: once here for the NOTREADY test and once below as
            // cdata for the emptiness test.
            displayInfo = extras.getString("RD_SERVICE_INFO", "")
            if (displayInfo != null) {
                // Any info text containing NOTREADY is replaced by the nprdservicestatus string,
                // which is then passed to showMessage at the end.
                if (displayInfo.contains("NOTREADY"))
                    displayInfo = getString(R.string.nprdservicestatus)
                else {
                    cdata = extras.getString("RD_SERVICE_INFO", "")
                    // An empty info string gets the nprdservicestatusother message instead of a
                    // capture.
                    if (cdata != null && cdata != "") {
                        // First discovery only reveals the transaction form
                        if (firstStep) {
                            // The form is revealed only while llbank is still hidden and at least
                            // one bank has loaded. Otherwise firstStep stays true and the method
                            // returns without capturing, so the next discovery lands here again.
                            if (findViewById<LinearLayout>(R.id.llbank).visibility == View.GONE && bankList.size > 0) {
                                findViewById<Button>(R.id.npaepsaddmoney_btn).visibility =
                                    View.GONE
                                findViewById<Button>(R.id.buttonConfirm).visibility = View.VISIBLE
                                findViewById<Spinner>(R.id.sp_trntype).visibility = View.VISIBLE
                                findViewById<LinearLayout>(R.id.llbank).visibility = View.VISIBLE
                                // Forces the spinner to cash withdrawal and applies that branch's
                                // view changes directly, setting method to "2" without waiting for
                                // the spinner listener.
                                findViewById<Spinner>(R.id.sp_trntype).setSelection(cashWithdrawType)

                                if (findViewById<Spinner>(R.id.sp_trntype).selectedItemPosition == cashWithdrawType) {
                                    findViewById<TextView>(R.id.txnaction).text = "Cash Withdraw"
                                    amountField.visibility = View.VISIBLE
                                    findViewById<LinearLayout>(R.id.lltvamtref1).visibility =
                                        View.VISIBLE
                                    findViewById<LinearLayout>(R.id.lltvamtref2).visibility =
                                        View.VISIBLE
                                    method = "2"
                                }
                                // From now on the next INFO reply goes to capture; the reset
                                // blocks set this back to true.
                                firstStep = false
                            }

                            // Returning here ensures the first discovery never starts a capture.
                            return
                        }
                        // Reached only with firstStep false and non-empty device info.
                        try {
                            // The capture intent is pinned to the package chosen in
                            // npserviceOption, and its result returns under captureRequestCode.
                            val intent = Intent("in.gov.uidai.rdservice.fp.CAPTURE")
                            // Pinning the package limits the chooser to the selected device app.
                            intent.setPackage(devicePackage)
                            // The device's additional info is passed on as custom PID options
                            try {
                                // A missing DEVICE_INFO gives ""; exceptions while slicing the
                                // text are only logged.
                                val deviceInfo = extras.getString("DEVICE_INFO", "")!!

                                if (deviceInfo.contains("<additional_info>")) {
                                    // The offset 17 is the length of "<additional_info>", so the
                                    // slice starts right after the opening tag. For
                                    // "<a><additional_info><Param
                                    // name=\"x\"/></additional_info></a>" the first cut gives
                                    // "<Param name=\"x\"/></additional_info></a>" and the second
                                    // gives "<Param name=\"x\"/>".
                                    customOpts = deviceInfo.substring(
                                        deviceInfo.indexOf("<additional_info>") + 17
                                    )
                                    customOpts = customOpts.substring(
                                        0, customOpts.indexOf("</additional_info>")
                                    )
                                }

                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            // fCount 1, iCount 0, pCount 0, pidVer 2.0 and timeout 20000 are
                            // fixed. Only the CustOpts content changes from one device to another,
                            // and it is empty when DEVICE_INFO has no additional_info.
                            intent.putExtra(
                                "PID_OPTIONS", "<PidOptions ver=\"1.0\">" +
                                        "<Opts fCount=\"1\" fType=\"2\" iCount=\"0\" iType=\"0\" pCount=\"0\" pType=\"0\"" +
                                        " format=\"0\" pidVer=\"2.0\" timeout=\"20000\" otp=\"\" wadh=\"\" posh=\"UNKNOWN\"/>" +
                                        "<CustOpts>$customOpts</CustOpts>"
                                        + "</PidOptions>"
                            )


                            // The package-pinned intent is wrapped in a chooser, and its result
                            // comes back to onActivityResult under captureRequestCode.
                            startActivityForResult(
                                Intent.createChooser(
                                    intent,
                                    "Select app for fingerprint capture"
                                ), captureRequestCode
                            )

                            return
                        } catch (e1: Exception) {
                            // A failure to start the capture is only logged; the user sees no
                            // message on this path.
                            e1.printStackTrace()
                            return
                        }
                    } else
                        displayInfo = getString(R.string.nprdservicestatusother)
                }
                // At this point displayInfo holds either the not-ready text or the empty-info
                // text.
                showMessage(this, displayInfo, R.drawable.nperror)
            }

        } else
            Toast.makeText(this, "b null ", Toast.LENGTH_LONG).show()

    }

    /**
     * Called by the sp_trntype listener. It sets the txnaction label, the method code and which
     * amount and bank views are shown for the chosen position. Cash withdrawal shows the amount
     * field and both amount rows with method "2". Balance enquiry ("3") and mini statement ("4")
     * hide the amount views and clear the amount text. Those three branches end by focusing
     * bankList, while any other position returns before that.
     */
    private fun onTransactionTypeChanged(position: Int) {


        // Position 0 is cashWithdrawType, so position 0 always takes this branch.
        if (position == cashWithdrawType) {
            val layout: LinearLayout
            findViewById<TextView>(R.id.txnaction).text = "Cash Withdraw"
            amountField.visibility = View.VISIBLE
            findViewById<TableRow>(R.id.trbankdetails).visibility = View.VISIBLE
            findViewById<AutoCompleteTextView>(R.id.bankList).visibility =
                View.VISIBLE
            method = "2"
            findViewById<LinearLayout>(R.id.lltvamtref1).visibility =
                View.VISIBLE
            layout = findViewById(R.id.lltvamtref2)
            layout.visibility = View.VISIBLE

        } else if (position == balanceEnquiryType) {
            // Balance enquiry keeps the bank row visible, since every type still needs a bank for
            // the request.
            findViewById<TextView>(R.id.txnaction).text = "Balance Enquiry"

            amountField.visibility = View.GONE
            findViewById<TableRow>(R.id.trbankdetails).visibility = View.VISIBLE
            findViewById<AutoCompleteTextView>(R.id.bankList).visibility =
                View.VISIBLE
            method = "3"

            findViewById<LinearLayout>(R.id.lltvamtref1).visibility = View.GONE
            findViewById<LinearLayout>(R.id.lltvamtref2).visibility = View.GONE
            // Only the field text is cleared here; the amount property keeps whatever value was
            // last parsed.
            amountField.setText("")
        } else if (position == miniStatementType) {
            // Mini statement replies are handled specially in postTransaction because method is
            // "4".
            findViewById<TextView>(R.id.txnaction).text = "Mini Statement"
            amountField.visibility = View.GONE
            findViewById<TableRow>(R.id.trbankdetails).visibility = View.VISIBLE
            findViewById<AutoCompleteTextView>(R.id.bankList).visibility =
                View.VISIBLE
            method = "4"
            findViewById<LinearLayout>(R.id.lltvamtref1).visibility = View.GONE
            findViewById<LinearLayout>(R.id.lltvamtref2).visibility = View.GONE
            amountField.setText("")
        } else if (position == 0) {
            var layout: LinearLayout
            method = "2"
            amountField.setText("")
            findViewById<Spinner>(R.id.sp_trntype).setSelection(0)
            findViewById<Button>(R.id.npaepsaddmoney_btn).visibility = View.VISIBLE
            findViewById<Button>(R.id.buttonConfirm).visibility = View.GONE
            findViewById<EditText>(R.id.npet_uid).setText("")
            findViewById<EditText>(R.id.npet_mobile).setText("")
            findViewById<AutoCompleteTextView>(R.id.bankList).setText("")
            bankName = ""
            bin = 0
            amount = 0
            pidData = ""
            findViewById<EditText>(R.id.npet_mobile).setText("")
            findViewById<Spinner>(R.id.npserviceOption).setSelection(0)
            layout = findViewById(R.id.llbank)
            layout.visibility = View.GONE
            findViewById<EditText>(R.id.npet_uid).requestFocus()
            firstStep = true
            return
        } else {
            // Positions outside 0 to 2 leave the views and method unchanged.
            return
        }
        // Focus moves to the bank dropdown so the next input is the bank choice.
        findViewById<AutoCompleteTextView>(R.id.bankList).requestFocus()
    }


    /**
     * Requests the stored record of one transaction through the inherited callService. The request
     * type NPWAAEPSTRD and the id travel in a tagged string, together with the operation name
     * NPWA_AEPSTrnRecData and AppService.asmx. For id "T1" the string is
     * "<REQTYPE>NPWAAEPSTRD</REQTYPE><TID>T1</TID>". The JSON reply is handed to
     * handleStatusResponse.
     */
    private fun fetchTransactionRecord(transactionId: String) {
        val queryString =
            "<REQTYPE>NPWAAEPSTRD</REQTYPE><TID>$transactionId</TID>"
        callService(
            queryString,
            "NPWA_AEPSTrnRecData",
            "AppService.asmx",
            this,
            object : ResponseCallback {
                override fun onResponse(response: JSONObject) {
                    // The interface's own onResponse is called first, then the receipt handling.
                    super.onResponse(response)
                    handleStatusResponse(response)
                }
            })

    }

    /**
     * Turns a record reply into a printed receipt. Only STCODE 0 with STMSG as a JSON object
     * reaches showTransactionReceipt. Any other STCODE, or STMSG as plain text, passes STMSG to
     * showMessage. A missing key or a non-numeric AMT or CCF throws, which is only logged, so no
     * receipt and no message appear.
     */
    private fun handleStatusResponse(response: JSONObject) {
        try {
            if (response.getInt("STCODE") == 0) {
                if (response.get("STMSG") is JSONObject) {

                    val data = response.getJSONObject("STMSG")
                    // Amount and fee are added as Double. For AMT "500" and CCF "10.50" the total
                    // is 510.5, printed as "510.5"; with CCF "0" it prints "500.0".
                    val amount = data.getString("AMT").toDouble()
                    val serviceChargeValue = data.getString("CCF").toDouble()
                    val totalAmount = amount + serviceChargeValue


                    val memberCode = data.getString("FRNM").trim()
                    // Transaction id and the ARNO value share one cell, for example "T1 | R1".
                    val transactionId =
                        data.getString("TRNID").trim() + " | " + data.getString("ARNO").trim()
                    val transactionType = data.getString("TRNTYP").trim()
                    val transactionDate = data.getString("TRNDATE").trim()
                    val bankName = data.getString("BKNM").trim()
                    val mobileNumber = data.getString("CMOBNO").trim()
                    val aadhaarNumber = data.getString("UIDVID").trim()
                    val bankReferenceNumber = data.getString("BRNO").trim()
                    val status = data.getString("STATUS").trim()
                    // Amount and fee go onto the receipt as the trimmed original strings, while
                    // the total is the Double formatted by toString.
                    val receiptAmount = data.getString("AMT").trim()
                    val serviceCharge = data.getString("CCF").trim()
                    val totalAmountString = totalAmount.toString()
                    val balance = data.getString("ABL").trim()
                    // Show Transaction Receipt
                    showTransactionReceipt(
                        memberCode,
                        transactionId,
                        transactionType,
                        transactionDate,
                        bankName,
                        mobileNumber,
                        aadhaarNumber,
                        bankReferenceNumber,
                        status,
                        receiptAmount,
                        serviceCharge,
                        totalAmountString,
                        balance
                    )
                } else {
                    // Show Error Message
                    showMessage(this, response.getString("STMSG"), R.drawable.nperror)
                }
            } else {
                // Show Error Message
                showMessage(this, response.getString("STMSG"), R.drawable.nperror)
            }
        } catch (e: Exception) {
            // Parse or key errors end here with no user-visible message.
            e.printStackTrace()
        }
    }


    /**
     * Loads the bank list with a raw string body posted to the gateway URL plus
     * "/NPWAPI/AEPS1Service.ashx?" and the query. onCreate calls it once, with "Method=1" and an
     * empty body. The progress dialog is shown first and dismissed in the error callback and at
     * the end of the response handler.
     */
    private fun fetchBankList(query: String, requestData: String) {

        showProgress(this)

        // For query "Method=1" the URL is the gateway URL followed by
        // "/NPWAPI/AEPS1Service.ashx?Method=1".
        val request = AndroidNetworking.post(
            AepsSession.getGatewayUrl() + "/NPWAPI/" + "AEPS1Service.ashx?$query"
        )
        request.setPriority(Priority.MEDIUM)

        request.addStringBody(requestData)

        request.build()
            .getAsString(object : StringRequestListener {

                override fun onError(anError: ANError) {

                    dismissProgress()

                    showMessage(this@NPAeps, anError.toString(), R.drawable.nperror)
                }

                override fun onResponse(sRresponse: String) {

                    // Only a body starting with "[" is treated as a bank array; anything else is
                    // passed to showMessage verbatim.
                    if (sRresponse.startsWith("[")) {

                        val jsonArray = JSONArray(sRresponse)

                        val total = jsonArray.length()

                        for (i in 0 until total) {

                            val obj = jsonArray.getJSONObject(i)

                            val bank = BankEntry()

                            // Each element must have a numeric IIN and a BankName; the IIN becomes
                            // BankEntry.iin and later the request's BIN.
                            bank.iin = obj.getLong("IIN")
                            bank.bankName = obj.getString("BankName")
                            // Entries are appended and bankList is never cleared here, so calling
                            // this a second time would add each bank again.
                            bankList.add(bank)
                        }

                        // An empty array leaves the dropdown without an adapter. bankList then
                        // stays empty, and the npaepsaddmoney_btn handler refuses to continue.
                        if (bankList.size > 0) {

                            bankAdapter = BankAdapter(
                                this@NPAeps,
                                R.layout.np_listview_raw,
                                bankList
                            )

                            findViewById<AutoCompleteTextView>(R.id.bankList)
                                .setAdapter(bankAdapter)
                        }

                    } else {

                        // A non-array reply, such as a plain error text, is passed to showMessage
                        // as it is.
                        showMessage(this@NPAeps, sRresponse, R.drawable.nperror)
                    }

                    // Closes the dialog opened at the start of this method once the reply has been
                    // handled.
                    dismissProgress()
                }
            })
    }

    /**
     * Posts the encoded transaction as form field CData to the gateway URL plus
     * "/NPWAPIWH/AEPS1Service.ashx?" and the query, then sorts the reply. The possible outcomes
     * are: print a mini statement, build a success object that offers a receipt, build an error
     * object, or show the reply text as information. The progress dialog is dismissed on every
     * path before any of these.
     */
    private fun postTransaction(query: String, requestData: String) {
        showProgress(this)
        val request =
            AndroidNetworking.post(AepsSession.getGatewayUrl() + "/NPWAPIWH/" + "AEPS1Service.ashx?$query")
        request.setPriority(Priority.MEDIUM)
        // The Base64 text from handleCaptureResult is sent under the name CData.
        request.addBodyParameter("CData", requestData)
        request.setContentType("application/text")

        request
            .build()
            .getAsString(object : StringRequestListener {

                override fun onError(anError: ANError) {
                    // On a network failure the message is "Anerror" followed by errorBody; a null
                    // body reads as "Anerrornull" through string concatenation.
                    dismissProgress()
                    showMessage(
                        this@NPAeps, "Anerror" + anError.errorBody,
                        R.drawable.nperror
                    )
                }

                override fun onResponse(sRresponse: String) {
                    // Only a body starting with "{" that parses is handled as JSON. Anything else
                    // is shown verbatim in an info dialog.
                    val obj = try { JSONObject(sRresponse) } catch (e: JSONException) { null }
                    // The startsWith check is needed as well as a successful parse, so only a body
                    // that opens with "{" goes down the JSON branches.
                    if (sRresponse.startsWith("{") && obj != null) {

                        // Dismissed before any branching, so every JSON outcome leaves the
                        // progress dialog closed.
                        dismissProgress()

                        // A Success key decides the outcome even when it holds null; Error is
                        // consulted inside only as a fallback.
                        if (obj.has("Success")) {
                            if (method == "4") {
                                // A mini statement comes back as HTML and is printed directly
                                if (obj.getString("Success").startsWith("<")) {
                                    // The HTML is printed, then the whole form returns to its
                                    // starting state, much as buttonReset does, except that the
                                    // consent boxes are left unchanged.
                                    showHtmlContent(obj.getString("Success"))
                                    method = "2"
                                    amountField.setText("")
                                    findViewById<Spinner>(R.id.sp_trntype).setSelection(0)
                                    findViewById<Button>(R.id.npaepsaddmoney_btn).visibility = View.VISIBLE
                                    findViewById<Button>(R.id.buttonConfirm).visibility = View.GONE
                                    findViewById<EditText>(R.id.npet_uid).setText("")
                                    findViewById<EditText>(R.id.npet_mobile).setText("")
                                    findViewById<AutoCompleteTextView>(R.id.bankList).setText("")
                                    bankName = ""
                                    bin = 0
                                    amount = 0
                                    pidData = ""
                                    findViewById<EditText>(R.id.npet_mobile).setText("")
                                    findViewById<Spinner>(R.id.npserviceOption).setSelection(0)
                                    findViewById<LinearLayout>(R.id.llbank).visibility = View.GONE
                                    findViewById<EditText>(R.id.npet_uid).requestFocus()
                                    // Returning skips the generic Success dialog for a printed
                                    // mini statement.
                                    firstStep = true
                                    return
                                }
                            }
                            // org.json reads a JSON null back as the text "null", so
                            // {"Success":null} skips to the Error check below.
                            if (obj.getString("Success") != "null") {
                                val dialog = c_2(this@NPAeps)
                                dialog.m(AepsSession.getDialogTitle())
                                // The server's Success text is followed by a question offering a
                                // receipt.
                                dialog.k(obj.getString("Success") + "\n DO you want reciept ?")

                                dialog.h(R.color.dialogSuccessBackgroundColor)
                                dialog.j(R.drawable.ic_success, R.color.white)
                                dialog.g(true)
                                dialog.u(getString(R.string.dialog_yes_button))
                                dialog.q(getString(R.string.dialog_no_button))
                                dialog.s(R.color.dialogInfoBackgroundColor)
                                dialog.w(R.color.dialogInfoBackgroundColor)
                                dialog.v(R.color.white)
                                dialog.r(R.color.white)

                                // This lambda does two things. If the reply has TrnID it fetches
                                // that record for printing. For cash withdrawal only (method "2")
                                // it also resets the form at once, without waiting for the record
                                // fetch to finish. After a balance enquiry the entered details
                                // stay in place.
                                dialog.t {

                                    // Without TrnID no receipt can be requested, so nothing is
                                    // printed.
                                    if (obj.has("TrnID")) {
                                        val transactionId = obj.getString("TrnID")
                                        fetchTransactionRecord(transactionId)
                                    }

                                    if (method == "2") {
                                        method = "2"
                                        amountField.setText("")
                                        findViewById<Spinner>(R.id.sp_trntype).setSelection(0)
                                        findViewById<Button>(R.id.npaepsaddmoney_btn).visibility = View.VISIBLE
                                        findViewById<Button>(R.id.buttonConfirm).visibility = View.GONE
                                        findViewById<EditText>(R.id.npet_uid).setText("")
                                        findViewById<AutoCompleteTextView>(R.id.bankList).setText("")
                                        bankName = ""
                                        bin = 0
                                        amount = 0
                                        pidData = ""
                                        // Both consent boxes are set back to checked, matching
                                        // buttonReset.
                                        findViewById<AppCompatCheckBox>(R.id.chkAgentConsent).isChecked = true
                                        findViewById<AppCompatCheckBox>(R.id.chkCustomerConsent).isChecked = true
                                        findViewById<EditText>(R.id.npet_mobile).setText("")
                                        findViewById<Spinner>(R.id.npserviceOption).setSelection(0)
                                        findViewById<LinearLayout>(R.id.llbank).visibility = View.GONE
                                        findViewById<EditText>(R.id.npet_uid).requestFocus()
                                        firstStep = true
                                    }
                                }
                                dialog.p {
                                }
                                dialog.n()

                            } else {
                                // With Success null, a non-null Error gets an error object; if
                                // both are null nothing is shown.
                                if (obj.has("Error") && obj.getString("Error") != "null") {
                                    val dialog1 = c_2(this@NPAeps)
                                    dialog1.m(AepsSession.getDialogTitle())
                                    dialog1.k(obj.getString("Error"))

                                    dialog1.h(R.color.dialogErrorBackgroundColor)
                                    dialog1.j(R.drawable.ic_dialog_error, R.color.white)
                                    dialog1.g(true)
                                    dialog1.u(getString(R.string.dialog_ok_button))
                                    dialog1.w(R.color.dialogErrorBackgroundColor)
                                    dialog1.v(R.color.white)

                                    dialog1.t {
                                    }
                                    dialog1.n()
                                }
                            }
                            // Ends the Success case so the no-Success handling below does not run
                            // as well.
                            return
                        } else {

                            // Without Success, an Error of "null" returns silently and a real
                            // Error gets an error object.
                            if (obj.has("Error")) {
                                if (obj.getString("Error") != "null") {
                                    val dialog = c_2(this@NPAeps)
                                    dialog.m(AepsSession.getDialogTitle())
                                    dialog.k(obj.getString("Error"))

                                    dialog.h(R.color.dialogErrorBackgroundColor)
                                    dialog.j(R.drawable.ic_dialog_error, R.color.white)
                                    dialog.g(true)
                                    dialog.u(getString(R.string.dialog_ok_button))
                                    dialog.w(R.color.dialogErrorBackgroundColor)
                                    dialog.v(R.color.white)

                                    dialog.t {
                                    }
                                    dialog.n()
                                }
                                return
                            } else {
                                // A JSON reply with neither key is shown with its braces stripped:
                                // {"Msg":"Done"} becomes "Msg":"Done".
                                val dialog1 = c_2(this@NPAeps)
                                dialog1.m(AepsSession.getDialogTitle())
                                dialog1.k(
                                    sRresponse.replace("{", "")
                                        .replace("}", "")
                                )

                                dialog1.h(R.color.dialogInfoBackgroundColor)
                                dialog1.j(R.drawable.ic_dialog_info, R.color.white)
                                dialog1.g(true)
                                dialog1.u(this@NPAeps.getString(R.string.dialog_ok_button))
                                dialog1.w(R.color.dialogInfoBackgroundColor)
                                dialog1.v(R.color.white)

                                dialog1.t {
                                }
                                dialog1.n()

                            }
                        }
                    } else {

                        // Non-JSON replies, or bodies not starting with "{", are shown unchanged
                        // as information text.
                        dismissProgress()
                        val dialog = c_2(this@NPAeps)
                        dialog.m(AepsSession.getDialogTitle())
                        dialog.k(sRresponse)

                        dialog.h(R.color.dialogInfoBackgroundColor)
                        dialog.j(R.drawable.ic_dialog_info, R.color.white)
                        dialog.g(true)
                        dialog.u(this@NPAeps.getString(R.string.dialog_ok_button))
                        dialog.w(R.color.dialogInfoBackgroundColor)
                        dialog.v(R.color.white)

                        dialog.t {
                        }
                        dialog.n()
                    }
                }
            })
    }

    /**
     * Display names from R.array.NPRDserviceType, in the same order as the package array, backing
     * the npserviceOption spinner.
     */
    private var deviceTypes = ArrayList<String>()

    /**
     * Filled by fetchBankList and handed to BankAdapter. handleDeviceInfo and the
     * npaepsaddmoney_btn handler read its size as the sign that banks have loaded.
     */
    val bankList = ArrayList<BankEntry>()

    /**
     * Creates a fresh ProgressDialog on each call and replaces the previous reference, so
     * dismissProgress only ever sees the latest one. The window background is made transparent,
     * the npprogress_dialog layout is applied, and the dialog cannot be cancelled by back or by
     * touching outside, so it stays up until the request callback dismisses it. A
     * ClassCastException during setup is passed to showMessage instead.
     */
    override fun showProgress(context: Context) {
        try {
            progressDialog = ProgressDialog(context)
            progressDialog.show()
            if (progressDialog.window != null) {
                val colorDrawable = ColorDrawable(Color.TRANSPARENT)
                progressDialog.window!!
                    .setBackgroundDrawable(colorDrawable)
            }
            progressDialog.setContentView(R.layout.npprogress_dialog)
            progressDialog.isIndeterminate = true
            progressDialog.setCancelable(false)
            progressDialog.setCanceledOnTouchOutside(false)
        } catch (exception: ClassCastException) {
            exception.printStackTrace()
            showMessage(
                context,
                context.resources.getString(R.string.nperror_occured),
                R.drawable.nperror
            )
        }
    }

    override fun dismissProgress() {
        // progressDialog is lateinit, so a call to showProgress must come first; only a dialog
        // that is still showing is dismissed.
        if (progressDialog.isShowing) progressDialog.dismiss()
    }

    /**
     * True means the next INFO reply only reveals the form. handleDeviceInfo sets it false, and
     * each reset block sets it true again.
     */
    var firstStep = true
    /**
     * Encodes the string's UTF-8 bytes with Base64.DEFAULT, which adds a line break every 76
     * output characters and one at the end. For example "abc" becomes "YWJj" followed by a
     * newline.
     */
    fun encodeBase64(encodeMe: String): String? {
        val data = encodeMe.toByteArray()
        return Base64.encodeToString(data, Base64.DEFAULT)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Used only when the result is not OK. A failed capture or discovery gets its own text,
        // and any other request code keeps this generic one.
        var errorCode = "Something went wrong! , please try again"
        super.onActivityResult(requestCode, resultCode, data)
        // discoveryRequestCode carries the RD service INFO reply and goes to handleDeviceInfo.
        // captureRequestCode carries the CAPTURE reply and goes to handleCaptureResult. A
        // successful result with null data is dropped without any message.
        if (resultCode == RESULT_OK) when (requestCode) {
            captureRequestCode -> if (data != null) handleCaptureResult(data)
            discoveryRequestCode -> if (data != null) handleDeviceInfo(data)
            else -> {}
        }
        else {
            if (requestCode == captureRequestCode)
                errorCode = "Fingerprint capture failed! , please try again"
            else if (requestCode == discoveryRequestCode)
                errorCode = "Service Discovery Failed! , please try again"
            // Each failed result leads to exactly one showMessage call with the chosen text.
            showMessage(this, errorCode, R.drawable.nperror)
        }
    }

    override fun onBackPressed() {
        // After the inherited back handling, NPHomePage is started with a left-to-right slide
        // animation.
        super.onBackPressed()
        val intent = Intent(this, NPHomePage::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right)

    }

    /**
     * Sets up the screen before any network or device step. It applies the theme colour, maps each
     * device display name to its package, fills both spinners, reselects the device saved last
     * time, and registers the bank, spinner, button and quick-amount listeners. It ends by
     * starting the bank list load. amountField is assigned early because several of those
     * listeners read it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.np_aeps)
        // The theme colour text from AepsSession is parsed with Color.parseColor, which throws
        // IllegalArgumentException for a string it cannot read.
        val actionBarToColor: ColorDrawable = ColorDrawable(Color.parseColor(AepsSession.getThemeColor()))
        supportActionBar!!.setBackgroundDrawable(actionBarToColor)
        val mobileNo = findViewById<EditText>(R.id.npet_walletmobile)
        amountField = findViewById(R.id.npet_walletamount)
        val aepslist = findViewById<AutoCompleteTextView>(R.id.bankList)
        // Maps each display name to the package at the same index, so the package array must be at
        // least as long as the type array. If two display names repeat, the later package wins.
        val serviceAll = HashMap<String, String>()
        val serviceTypes = resources.getStringArray(R.array.NPRDserviceType)
        val servicePackages = resources.getStringArray(R.array.NPRDservicePackage)
        deviceTypes = ArrayList(serviceTypes.toList())
        val allTypes = resources.getStringArray(R.array.np_statusttOption)
        val allist = ArrayList(allTypes.toList())
        // Removing "All Type" leaves the positions that must line up with cashWithdrawType 0,
        // balanceEnquiryType 1 and miniStatementType 2.
        allist.remove("All Type")

        for (i in serviceTypes.indices) {
            serviceAll[serviceTypes[i]] = servicePackages[i]
        }
        val adapter =
            OptionListAdapter(
                this, R.layout.np_listview_raw, R.id.desc, deviceTypes
            )
        findViewById<Spinner>(R.id.npserviceOption).adapter = adapter

        val alltype =
            OptionListAdapter(
                this, R.layout.np_listview_raw, R.id.desc, allist
            )
        findViewById<Spinner>(R.id.sp_trntype).adapter = alltype

        // Restore the last selected device service
        for (i in servicePackages.indices) {
            // If the stored package matches no entry, the spinner stays at position 0, the "no
            // device" placeholder.
            val sharedPref = getPreferences(MODE_PRIVATE)
            if (sharedPref.getString(getString(R.string.np_selectedservies), "") == servicePackages[i].toString()) {
                findViewById<Spinner>(R.id.npserviceOption).setSelection(i)
            }
        }
        // Picking a bank stores its IIN in bin and its name in bankName, writes the name back into
        // the dropdown, and mirrors it in txnbank. An item with a null name clears both texts
        // instead.
        aepslist.onItemClickListener =
            AdapterView.OnItemClickListener { parent, view, position, id ->
                if (bankAdapter!!.count > 0 && bankAdapter!!.getItem(position)!!.bankName != null) {
                    val bank = bankAdapter!!.getItem(position)
                    // getItem uses the position in the adapter's current list, so the picked entry
                    // is the one on screen even after filtering.
                    bin = bank!!.iin
                    bankName = bank.bankName
                    findViewById<AutoCompleteTextView>(R.id.bankList).setText(
                        bankName
                    )
                    findViewById<TextView>(R.id.txnbank).text = bankName
                } else {
                    findViewById<AutoCompleteTextView>(R.id.bankList).setText("")
                    findViewById<TextView>(R.id.txnbank).text = ""
                }
            }
        findViewById<Spinner>(R.id.npserviceOption).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // Position 0 counts as no device; the confirm and first-step handlers reject
                    // it with "Please Select Device Type".
                    if (position > 0) {
                        val spinner = findViewById<Spinner>(R.id.npserviceOption)
                        val selectedItem = spinner.selectedItem.toString()
                        // Looked up by the displayed text, which serviceAll always contains
                        // because it was built from the same array.
                        devicePackage = serviceAll[selectedItem]!!
                        val sharedPref =
                            this@NPAeps.getPreferences(MODE_PRIVATE) ?: return
                        val editor = sharedPref.edit()
                        // Saved under the np_selectedservies key so the restore loop in onCreate
                        // can reselect it next time.
                        editor.putString(getString(R.string.np_selectedservies), devicePackage)
                        editor.apply()
                    } else {
                        // Choosing the placeholder clears the bank label; devicePackage keeps its
                        // previous value.
                        findViewById<TextView>(R.id.txnbank).text = ""
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }
        findViewById<Spinner>(R.id.sp_trntype).onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // Every selection, including those made in code with setSelection, goes through
                // onTransactionTypeChanged.
                onTransactionTypeChanged(position)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                // Do nothing
            }
        }
        findViewById<Button>(R.id.buttonConfirm).setOnClickListener {
            // The amount is parsed before validation. With an empty field the previous amount
            // stays; with text "0" it becomes 0 and fails the greater-than-zero check below.
            if (amountField.text.toString().isNotEmpty()) {
                amount = amountField.text.toString().toInt()
            }

            // Checks run in a fixed order: Aadhaar number, device, a 10-character mobile number,
            // action, agent consent, customer consent, then for cash withdrawal the amount and the
            // bank.
            if (findViewById<EditText>(R.id.npet_uid).text.toString().isEmpty()) {
                showMessage(
                    this,
                    resources.getString(R.string.plsenteraaharno), R.drawable.nperror
                )
                findViewById<EditText>(R.id.npet_uid).requestFocus()
            } else if (findViewById<Spinner>(R.id.npserviceOption).selectedItemPosition == 0) {
                showMessage(
                    this,
                    "Please Select Device Type", R.drawable.nperror
                )
                findViewById<Spinner>(R.id.npserviceOption).requestFocus()
            } else if (findViewById<EditText>(R.id.npet_mobile).text.toString().length == 10) {
                // selectedItemPosition is negative only when the spinner has no selection at all.
                if (findViewById<Spinner>(R.id.sp_trntype).selectedItemPosition < 0) {
                    showMessage(
                        this,
                        "Please Select Action", R.drawable.nperror
                    )
                } else if (!findViewById<AppCompatCheckBox>(R.id.chkAgentConsent).isChecked) {
                    showMessage(
                        this,
                        "Please Accept Agent Consent.", R.drawable.nperror
                    )
                } else if (!findViewById<AppCompatCheckBox>(R.id.chkCustomerConsent).isChecked) {
                    showMessage(
                        this,
                        "Please Accept Customer Consent.", R.drawable.nperror
                    )
                } else {
                    // Only cash withdrawal needs the amount and bank checks; balance enquiry and
                    // mini statement go straight to discovery.
                    if (findViewById<Spinner>(R.id.sp_trntype).selectedItemPosition == cashWithdrawType) {
                        if (amountField.text.toString().isEmpty()) {
                            showMessage(
                                this,
                                resources.getString(R.string.npplsenteramnt), R.drawable.nperror
                            )
                            amountField.requestFocus()
                        } else if (amount <= 0) {
                            showMessage(
                                this,
                                resources.getString(R.string.npplsentercrectamnt),
                                R.drawable.nperror
                            )
                            amountField.requestFocus()
                        } else if (bankName == "" || bin == 0L) {
                            // Either an empty bankName or a bin of 0 blocks the request.
                            showMessage(this, "Please Select Bank", R.drawable.nperror)
                            findViewById<AutoCompleteTextView>(R.id.bankList).requestFocus()
                        } else {
                            try {
                                // This is the second discovery; with firstStep now false,
                                // handleDeviceInfo moves on to capture.
                                val intent = Intent("in.gov.uidai.rdservice.fp.INFO")
                                intent.setPackage(devicePackage)
                                startActivityForResult(
                                    Intent.createChooser(
                                        intent,
                                        "Select app for fingerprint capture"
                                    )
                                    , discoveryRequestCode)
                            } catch (e1: Exception) {
                                e1.printStackTrace()
                            }
                        }
                    } else {
                        try {
                            // Same discovery call as for cash withdrawal, without the amount or
                            // bank checks.
                            val intent = Intent("in.gov.uidai.rdservice.fp.INFO")
                            intent.setPackage(devicePackage)
                            startActivityForResult(
                                Intent.createChooser(
                                    intent,
                                    "Select app for fingerprint capture"
                                ), discoveryRequestCode
                            )
                        } catch (e1: Exception) {
                            e1.printStackTrace()
                        }
                    }
                }
            } else {
                showMessage(
                    this, resources.getString(R.string.plsentermobileno),
                    R.drawable.nperror
                )
                findViewById<EditText>(R.id.npet_uid).requestFocus()
            }
        }

        // Restores the starting state: method "2", all inputs and the bank choice cleared, both
        // consents checked, device spinner at the placeholder, llbank hidden, npaepsaddmoney_btn
        // shown, and firstStep true so the next discovery only reveals the form again.
        findViewById<Button>(R.id.buttonReset).setOnClickListener {
            method = "2"
            amountField.setText("")
            findViewById<Spinner>(R.id.sp_trntype).setSelection(0)
            findViewById<Button>(R.id.npaepsaddmoney_btn).visibility = View.VISIBLE
            findViewById<Button>(R.id.buttonConfirm).visibility = View.GONE
            findViewById<EditText>(R.id.npet_uid).setText("")
            findViewById<AutoCompleteTextView>(R.id.bankList).setText("")
            bankName = ""
            bin = 0
            amount = 0
            pidData = ""
            findViewById<AppCompatCheckBox>(R.id.chkAgentConsent).isChecked = true
            findViewById<AppCompatCheckBox>(R.id.chkCustomerConsent).isChecked = true
            findViewById<EditText>(R.id.npet_mobile).setText("")
            findViewById<Spinner>(R.id.npserviceOption).setSelection(0)
            findViewById<LinearLayout>(R.id.llbank).visibility = View.GONE
            findViewById<EditText>(R.id.npet_uid).requestFocus()
            firstStep = true
        }


        // Each quick-amount tile writes its string resource into amountField; the number is only
        // parsed when buttonConfirm is pressed.
        findViewById<TextView>(R.id.fivehundred).setOnClickListener {
            amountField.setText(resources.getString(R.string._500))
        }

        findViewById<TextView>(R.id.thousand).setOnClickListener {
            amountField.setText(resources.getString(R.string._1500))
        }

        findViewById<TextView>(R.id.hundred).setOnClickListener {
            amountField.setText(resources.getString(R.string._1000))
        }

        findViewById<TextView>(R.id.txt_twothousand).setOnClickListener {
            amountField.setText(resources.getString(R.string._2000))
        }

        findViewById<TextView>(R.id.txt_threethousand).setOnClickListener {
            amountField.setText(resources.getString(R.string._3000))
        }

        findViewById<TextView>(R.id.txt_fivethousand).setOnClickListener {
            amountField.setText(resources.getString(R.string._5000))
        }

        // The bank list is requested once per onCreate; banks must load before the first step can
        // continue.
        fetchBankList(
            "Method=1",
            ""
        )

        // First step of a transaction. It checks the Aadhaar number, a 10-character mobile number,
        // a chosen device and a loaded bank list. It then sends INFO discovery while firstStep is
        // true, so handleDeviceInfo only reveals the form.
        findViewById<Button>(R.id.npaepsaddmoney_btn).setOnClickListener {
            if (findViewById<EditText>(R.id.npet_uid).text.toString().isEmpty()) {
                showMessage(
                    this,
                    resources.getString(R.string.plsenteraaharno), R.drawable.nperror
                )
                findViewById<EditText>(R.id.npet_uid).requestFocus()
            } else if (findViewById<EditText>(R.id.npet_mobile).text.toString().length == 10) {
                if (findViewById<Spinner>(R.id.npserviceOption).selectedItemPosition == 0) {
                    showMessage(
                        this,
                        "Please Select Device Type", R.drawable.nperror
                    )
                    findViewById<Spinner>(R.id.npserviceOption).requestFocus()
                } else {
                    // With no banks loaded the form would have nothing to choose from, so
                    // discovery is not started.
                    if (bankList.size == 0) {
                        showMessage(
                            this,
                            "Bank List is Not Found Please Try After Some time",
                            R.drawable.nperror
                        )
                        findViewById<Spinner>(R.id.npserviceOption).requestFocus()
                    } else {
                        try {
                            val intent = Intent("in.gov.uidai.rdservice.fp.INFO")
                            intent.setPackage(devicePackage)
                            startActivityForResult(
                                Intent.createChooser(
                                    intent,
                                    "Select app for fingerprint capture"
                                ), discoveryRequestCode
                            )
                        } catch (e1: Exception) {
                            e1.printStackTrace()
                        }
                    }
                }
            } else {
                showMessage(
                    this, resources.getString(R.string.plsentermobileno),
                    R.drawable.nperror
                )
                findViewById<EditText>(R.id.npet_uid).requestFocus()
            }
        }
    }
}
