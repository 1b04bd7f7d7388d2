/*
 * Runs a biometric bank-transaction form. onCreate loads the bank list from the gateway and wires
 * the controls, and both the first-step button and Confirm send an RD service INFO request to the
 * fingerprint app picked in the spinner. onActivityResult routes each reply: handleDeviceInfo
 * reveals the bank section on the first round and starts a CAPTURE request once firstStep is
 * false, and handlePidData confirms the captured PID block and posts it as Base64 JSON through
 * postTransaction. The outcome dialogs reset the shared fields and flags, and a successful reply
 * can lead through fetchReceipt and handleStatusResponse to an HTML receipt that is printed.
 */
package com.nornenix

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintManager
import android.text.Editable
import android.text.TextUtils
import android.util.Base64
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TableLayout
import android.widget.TextView
import android.widget.Toast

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

import kotlinx.android.synthetic.main.np_aeps.*
import kotlinx.android.synthetic.main.np_aeps.bankList as bankList_atv

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import java.util.Locale

/**
 * Keeps all transaction state in mutable fields, so the order of the device round trips decides
 * what each handler reads.
 */
class NPAdharpay : MainActivity() {

    /**
     * Holds the receipt WebView from loadReceiptHtml until its page has finished and been sent to
     * print, when onPageFinished sets it back to null.
     */
    private var webView: WebView? = null
    /**
     * Bound in onCreate; the Confirm handler and handlePidData read it, so they need onCreate to
     * have run first or the lateinit access throws.
     */
    lateinit var etamt: EditText
    /**
     * Sent as AMT. It is parsed from etamt only when Confirm is pressed with non-empty text, so an
     * empty field keeps the previous value, which is 0 after any reset.
     */
    var amount: Int = 0
    /**
     * Package that both the INFO and the CAPTURE intents are aimed at. Only the spinner listener
     * sets it, and it stays empty until an item above position 0 is selected.
     */
    var fingerprintPackage = ""

    /**
     * Built only when a bank-list reply yields at least one entry; the bank click listener
     * dereferences it with !!.
     */
    var bankAdapter: BankAdapter? = null
    /**
     * Request code for the INFO launches; onActivityResult hands their results to
     * handleDeviceInfo.
     */
    private val discoveryRequestCode = 7006
    /**
     * Request code for the CAPTURE launch; onActivityResult hands its result to handlePidData.
     */
    private val captureRequestCode = 7000
    /**
     * Sent both in the JSON body and in the transaction query string, e.g. "&Method=5". Some
     * resets write "5" back and others leave it unchanged.
     */
    var method = "5"
    /**
     * IIN sent until a bank is picked. The resets set 0L instead of this value, and Confirm then
     * asks for a bank.
     */
    var bankIin = 608112L
    /**
     * Set by the bank click listener, shown in the confirmation text and sent as BNM; every reset
     * clears it to "".
     */
    var bankName: String = ""
    /**
     * Filled from the capture result. handlePidData replaces it with its HTML-escaped form, and
     * the trimmed value is sent as RDCI.
     */
    var pidData: String = ""
    /**
     * Stays true until an INFO reply reveals the bank section. While it is true, handleDeviceInfo
     * stops after that step instead of starting capture, and every reset sets it back to true.
     */
    var firstStep: Boolean = true
    /**
     * Labels for the device spinner, filled in onCreate from the same resource array that supplies
     * the keys of serviceMap.
     */
    private var serviceTypes = ArrayList<String>()
    /**
     * Filled by fetchBankList, which only appends to it. The first-step button refuses to go on
     * while it is empty.
     */
    val bankList = ArrayList<BankEntry>()

    /**
     * The PrintManager is obtained only from KITKAT and the adapter only from LOLLIPOP. Both !!
     * need non-null values, so print is called only from LOLLIPOP. Below it this method does
     * nothing.
     */
    private fun printWebView(webView1: WebView) {
        val printManager: PrintManager? =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                getSystemService(PRINT_SERVICE) as PrintManager
            } else {
                null
            }

        val printAdapter: PrintDocumentAdapter? =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                webView1.createPrintDocumentAdapter("Document")
            } else {
                null
            }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The job is named "Document", and PrintAttributes.Builder().build() sets no
            // attributes of its own.
            printManager!!.print("Document", printAdapter!!, PrintAttributes.Builder().build())
        }
    }

    /**
     * Splices the thirteen values into an HTML template exactly as they are and loads the result
     * into a new WebView that is not added to any layout. Printing starts from onPageFinished, so
     * the order is load, then print, then drop the reference.
     */
    private fun loadReceiptHtml(
        FRNM: String,
        TRID: String,
        TRNTYP: String,
        TRNDATE: String,
        bankNm: String,
        CMOBNo: String,
        AadhaarNo: String,
        BRNO: String,
        STATUS: String,
        AMT: String,
        CCF: String,
        TAMT: String,
        Abl: String
    ) {
        val view = WebView(this)
        webView = view
        view.webViewClient = object : WebViewClient() {
            // Returning false keeps any navigation inside this WebView instead of handing it to
            // another app.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return false
            }

            // Printing waits for this callback so that the job is built from the finished page;
            // clearing the field afterwards ends the activity's reference to the view.
            override fun onPageFinished(view: WebView, url: String) {
                printWebView(view)
                webView = null
            }
        }
        // The receipt shows TRID as "TRNID | ARNO" and TAMT as the sum computed in
        // handleStatusResponse; AMT and CCF appear as the server sent them.
        val htmlref =
                "<!DOCTYPE html><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>AEPS</title><style type=\"text/css\">body {font-family: 'Gill Sans', 'Gill Sans MT', Calibri, 'Trebuchet MS', sans-serif;}" +
                        ".auto-style2 {text-align: justify;}.auto-style4 {text-align: right;height: 2px;margin-top: 0px;}" +
                        "tr {border-bottom: 1px solid black;border-collapse: collapse;}\u200B.newStyle1 {font-family: Georgia, \"Times New Roman\", Times, serif;}" +
                        ".newStyle2 {border-collapse: collapse;}</style></head><body >" +
                        "<table style=\"width: 500px; margin: 0px auto auto auto; border: none; height: 100px;\"><tr><td style=\"border-bottom: none\"><table >" +
                        "<tr><td class=\"auto-style2\">&nbsp;</td><td class=\"auto-style2\" id=\"baLogo\" style=\"text-align:center;\"><img alt=\"logo\" longdesc=\"logo comp\" " +
                        "src=\"file:///android_asset/images/aeps_logo.png\" style=\"height:70px;width:auto;\" /></td></tr></table></td></tr><tr><td><table style=\"width: 100%; padding: 3px 3px 3px 3px; border-top: none;" +
                        "margin-bottom: auto; border-radius: 10px 10px; height: 100px; align:center;\"><tr><td colspan=\"4\"><hr style=\"height:-12px\"/></td></tr><tr>" +
                        "<td class=\"newStyle2\" colspan=\"1\" style=\"font-family:5px;\">Member</td><td class=\"auto-style2\">:</td><td id=\"txtMember\" colspan=\"1\">$FRNM</td></tr><tr><td colspan=\"4\"><hr style=\"height: -12px\" /></td></tr><tr>" +
                        "<td class=\"newStyle2\" colspan=\"1\" style=\"font-family:5px;\">Transaction ID</td><td class=\"auto-style2\">:</td><td id=\"txtTrnID\" colspan=\"1\">$TRID</td></tr><tr><td colspan=\"4\"><hr style=\"height: -12px\" /></td></tr>" +
                        "<tr><td class=\"newStyle2\" colspan=\"1\" style=\"font-family:5px;\">Transaction Type</td><td class=\"auto-style2\">:</td><td id=\"txtTrnType\">$TRNTYP</td></tr><tr><td colspan=\"4\"><hr style=\"height: -12px\" /></td></tr>" +
                        "<tr><td class=\"newStyle2\" colspan=\"1\" style=\"font-family:5px;\">Transaction Date</td><td class=\"auto-style2\">:</td><td id=\"txtTrnDate\">$TRNDATE</td></tr><tr><td colspan=\"4\"><hr style=\"height: -12px\" /></td></tr><tr>" +
                        "<td class=\"newStyle2\" colspan=\"1\" style=\"font-family:5px;\">Bank Name</td><td class=\"auto-style2\">:</td><td id=\"txtBankName\" colspan=\"1\">$bankNm</td></tr><tr><td colspan=\"4\"><hr style=\"height: -12px\" /></td></tr>" +
                        "<tr><td class=\"newStyle2\" colspan=\"1\" style=\"font-family:5px;\">Customer No</td><td class=\"auto-style2\">:</td ><td id=\"txtMobileNo\" colspan=\"1\">$CMOBNo</td></tr><tr><td colspan=\"4\">" +
                        "<hr style=\"height: -12px\" /></td></tr><tr><td class=\"newStyle2\" colspan=\"1\" style=\"font-family:5px;\">Aadhaar No</td><td class=\"auto-style2\">:</td>" +
                        "<td id=\"txtAadhaarNo\" colspan=\"1\">$AadhaarNo</td></tr><tr><td colspan=\"4\"><hr style=\"height: -12px\" /></td></tr><tr>" +
                        "<td class=\"newStyle2\" colspan=\"1\" style=\"font-family:5px;\">Bank Ref No</td><td class=\"auto-style2\">:</td><td id=\"txtBankRefNo\" colspan=\"1\">$BRNO</td></tr>" +
                        "<tr><td colspan=\"4\"><hr style=\"height: -12px\" /></td></tr><tr><td class=\"newStyle2\" colspan=\"1\" style=\"font-family:5px;\">Available Balance</td><td class=\"auto-style2\">:</td><td id=\"txtBankRefNo\" colspan=\"1\">$Abl</td></tr><tr><td colspan=\"4\"><hr style=\"height: -12px\" /></td></tr><tr><td class=\"newStyle2\" colspan=\"1\" style=\"font-family:5px;\">Status</td><td class=\"auto-style2\">:</td><td id=\"txtStatus\">$STATUS</td>" +
                        "</tr><tr><td colspan=\"4\"><hr style=\"height: -12px\" /></td></tr><tr><td class=\"newStyle2\" colspan=\"1\" style=\"font-family:5px;\">Amount</td><td class=\"auto-style2\">:</td><td id=\"txtAmount\">$AMT</td></tr><tr><td colspan=\"4\"><hr style=\"height: -12px\" /></td></tr><tr>" +
                        "<td class=\"newStyle2\" colspan=\"1\" style=\"font-family:5px;\">Customer Convenience Fees</td><td class=\"auto-style2\">:</td><td id=\"txtSCharge\">$CCF</td></tr><tr>" +
                        "<td colspan=\"4\"><hr style=\"height: -12px\" /></td></tr><tr><td class=\"newStyle2\" colspan=\"1\" style=\"font-family:5px;\">Total amount</td><td class=\"auto-style2\">:</td><td id=\"txtTotalAmount\">$TAMT</td></tr><tr><td colspan=\"4\"><hr style=\"height: -12px\" /></td></tr></table></td></tr>" +
                        "<tr><td style=\"text-align: center\" id=\"txtFooter\"><font name=\"Times new Roman\"> <span class=\"newStyle1\">Thanks for your Business !</span> </font></td></tr>" +
                        "</table></body></html>"
        // Both the base URL and the history URL are null, and the MIME type is given as
        // "text/HTML".
        view.loadDataWithBaseURL(null, htmlref, "text/HTML", "UTF-8", null)
    }

    /**
     * Handles the CAPTURE result. It goes on only when PID_DATA is non-empty and its lower-cased
     * text contains resp errcode="0". For example, <Resp errCode="0" ...> matches, but only if
     * errCode is the first attribute, written right after Resp with a single space. Any other
     * capture shows "Capture Failed", and a missing or empty extra shows the empty-capture
     * message; in both cases nothing is sent.
     */
    private fun handlePidData(data: Intent) {
        data.extras?.let { it ->
            pidData = it.getString("PID_DATA", "")
            // Both tests amount to "not empty"; a missing extra yields "" through the getString
            // default and takes the else branch.
            if (pidData != "" && pidData.isNotEmpty()) {
                if (pidData.toLowerCase(Locale.ROOT).contains("resp errcode=\"0\"")) {
                    var Message = ""
                    try {
                        // The amount comes from the text of etamt as typed, not from the parsed
                        // amount field, e.g. "Amount : 500" followed by the chosen bank name.
                        Message = "Please Confirm Transaction \n" +
                                "                Amount : "+etamt.text.toString()+"\n" +
                                "                Bank : "+ bankName+"\n                 "
                    } catch (e: NullPointerException) {
                        e.printStackTrace()
                        showMessage(
                            this,
                            resources.getString(R.string.nperror_occured),
                            R.drawable.nperror
                        )
                    }
                    // The PID XML is HTML-escaped before sending, e.g. "<Resp" becomes "&lt;Resp".
                    // The field keeps the escaped form until a reset clears it.
                    pidData = TextUtils.htmlEncode(pidData);
                    // The request is built inside the lambda given to t, so UID, CNO, bankIin and
                    // the other values are read when that lambda runs, not when the dialog chain
                    // is set up.
                    val dialog = c_2(this)
                    dialog.m(AepsSession.getDialogTitle())
                        .k(Message)
                        .h(R.color.dialogInfoBackgroundColor)
                        .j(R.drawable.ic_dialog_info, R.color.white)
                        .g(true)
                        .u(getString(R.string.dialog_ok_button))
                        .w(R.color.dialogInfoBackgroundColor)
                        .v(R.color.white)
                        .t {
                            // A failing put is only printed, and the partly filled object is still
                            // serialised and sent below.
                            val reqData = JSONObject()
                            try {
                                reqData.put("SSNID", AepsSession.getSessionId())
                                reqData.put("ASKEY", AepsSession.getAuthKey())
                                reqData.put("Method", method)
                                reqData.put("UID",findViewById<EditText>(R.id.npet_uid).text)
                                reqData.put("CNO", findViewById<EditText>(R.id.npet_mobile).text)
                                // A 0L value cannot get here through Confirm, because Confirm
                                // stops at the bank check before any device round trip.
                                reqData.put("BIN",bankIin)
                                reqData.put("BNM",bankName)
                                reqData.put("AMT", amount)
                                reqData.put("TMD", "31")
                                reqData.put("LAT", AepsSession.getLatitude())
                                reqData.put("LNG", AepsSession.getLongitude())
                                // This is the escaped form stored above, trimmed of the whitespace
                                // around it.
                                reqData.put("RDCI", pidData.trim())
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            // The whole JSON text is Base64-encoded and travels as the CData form
                            // field; only Method also appears in the query string.
                            val req = reqData.toString()
                            val encData = base64Encode(req)
                            // The string begins with "&", so the URL built in postTransaction
                            // reads e.g. "...AEPS1Service.ashx?&Method=5".
                            val queryString =
                                "&Method=$method"
                            // base64Encode returns the non-null result of encodeToString, so the
                            // !! here never fails on its account.
                            postTransaction(queryString, encData!!)
                        }.n()
                } else {
                    showMessage(this, "Capture Failed", R.drawable.nperror)
                }
            } else {
                showMessage(this, "Empty data capture , please try again", R.drawable.nperror)
            }
        }
    }

    /**
     * Handles the INFO result. If RD_SERVICE_INFO contains NOTREADY, or is empty, it shows an
     * error. A ready, non-empty reply either advances the form on the first step or starts a
     * fingerprint capture. A result without extras shows a toast instead.
     */
    private fun handleDeviceInfo(data: Intent) {
        var devinfo = ""
        data.extras?.let {
            val RD_SERVICE_INFO = it.getString("RD_SERVICE_INFO", "")
            // The if-chain picks the message resource. The middle branch always returns early, so
            // only the NOTREADY and empty branches reach showMessage. For example, a reply
            // containing status="NOTREADY" gives nprdservicestatus.
            var info = if(RD_SERVICE_INFO.contains("NOTREADY")){
                R.string.nprdservicestatus
            }else if(null!= RD_SERVICE_INFO && !RD_SERVICE_INFO.equals(null) && !RD_SERVICE_INFO.equals("") && RD_SERVICE_INFO.isNotEmpty()){
                // The bank section is revealed only while it is still hidden and the bank list has
                // entries; otherwise the method returns with nothing changed, firstStep stays
                // true, and the user must try again.
                if (firstStep) {
                    if(llbank.visibility == View.GONE && bankList.size > 0) {
                        npaepsaddmoney_btn.visibility = View.GONE
                        buttonConfirm.visibility = View.VISIBLE
                        llbank.visibility = View.VISIBLE
                        firstStep = false
                    }
                    return
                }
                try {
                    // The CAPTURE intent goes to the same package that answered INFO and is
                    // launched through a chooser.
                    val intent = Intent("in.gov.uidai.rdservice.fp.CAPTURE")
                    intent.setPackage(fingerprintPackage)
                    val pidOp = "1.0"
                    // The device's <additional_info> block is passed on as custom PID options
                    try {
                        val deviceInfo = it.getString("DEVICE_INFO", "")
                        // Worked example: for "<a><additional_info>ABC</additional_info></a>" the
                        // first cut starts after the opening tag, 17 being the length of
                        // "<additional_info>", and leaves "ABC</additional_info></a>"; the second
                        // cut gives "ABC". If the closing tag is missing, indexOf returns -1 and
                        // substring throws; the catch then leaves devinfo holding everything after
                        // the opening tag.
                        if (deviceInfo.contains("<additional_info>")) {
                            devinfo = deviceInfo
                            try {
                                devinfo =
                                    deviceInfo.substring(deviceInfo.indexOf("<additional_info>") + 17)
                                devinfo =
                                    devinfo.substring(0, devinfo.indexOf("</additional_info>"))
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    // Apart from CustOpts the options are fixed strings, and CustOpts holds the
                    // extracted block, or nothing when no <additional_info> was found.
                    val pidOptions =
                        "<PidOptions ver=\"" + pidOp + "\"><Opts fCount=\"1\" fType=\"2\" iCount=\"0\" iType=\"0\" pCount=\"0\" pType=\"0\" format=\"0\" pidVer=\"2.0\" timeout=\"20000\" otp=\"\" wadh=\"\" posh=\"UNKNOWN\"/><CustOpts>" + devinfo + "</CustOpts></PidOptions>"
                    intent.putExtra("PID_OPTIONS", pidOptions)
                    startActivityForResult(
                        Intent.createChooser(
                            intent,
                            "Select app for fingerprint capture"
                        ), captureRequestCode
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // Returning here skips the showMessage at the end, which is meant only for the two
                // error branches.
                return
            }else{
                R.string.nprdservicestatusother
            }
            // Reached only for a NOTREADY or an empty RD_SERVICE_INFO.
            showMessage(this, getString(info), R.drawable.nperror)
        }?: Toast.makeText(this, "b null ", Toast.LENGTH_LONG).show()
    }

    /**
     * Turns the receipt-data reply into a printed receipt. STCODE 0 with an object in STMSG gives
     * a receipt; any other STCODE, or a string STMSG, is shown as a message. A missing key, or an
     * AMT or CCF that is not a number, throws into the catch, which only prints the trace, so the
     * user then sees nothing.
     */
    private fun handleStatusResponse(response: JSONObject) {
        try {
            if (response.getInt("STCODE") == 0) {
                if (response["STMSG"] is JSONObject) {
                    val jObject = response.getJSONObject("STMSG")
                    val amount = jObject.getString("AMT").toDouble()
                    val cfee = jObject.getString("CCF").toDouble()
                    // Worked example: AMT "500" and CCF "10.5" give 510.5. AMT "500" and CCF "0"
                    // give "500.0" as TAMT, since Double.toString keeps the ".0".
                    val total = amount + cfee
                    val FRNM = jObject.getString("FRNM").trim()
                    // Two ids are joined for display, e.g. TRNID "T1" and ARNO "A9" give "T1 |
                    // A9".
                    val TRID = jObject.getString("TRNID").trim() + " | " + jObject.getString("ARNO").trim()
                    val TRNTYP = jObject.getString("TRNTYP").trim()
                    val TRNDATE = jObject.getString("TRNDATE").trim()
                    val BankName = jObject.getString("BKNM").trim()
                    val CMOBNO = jObject.getString("CMOBNO").trim()
                    val AadhaarNo = jObject.getString("UIDVID").trim()
                    val BRNO = jObject.getString("BRNO").trim()
                    val Status = jObject.getString("STATUS").trim()
                    val AMT = jObject.getString("AMT").trim()
                    val CCF = jObject.getString("CCF").trim()
                    val ABl = jObject.getString("ABL").trim()
                    val TAMT = total.toString()
                    loadReceiptHtml(
                        FRNM,
                        TRID,
                        TRNTYP,
                        TRNDATE,
                        BankName,
                        CMOBNO,
                        AadhaarNo,
                        BRNO,
                        Status,
                        AMT,
                        CCF,
                        TAMT,
                        ABl
                    )
                } else {
                    showMessage(
                        this,
                        response.getString("STMSG"),
                        R.drawable.nperror
                    )
                }
            } else {
                showMessage(
                    this,
                    response.getString("STMSG"),
                    R.drawable.nperror
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Asks for the receipt data of one transaction through callService; the id is inserted into
     * the request fragment as it is. The reply goes to handleStatusResponse after the callback's
     * own onResponse has run.
     */
    private fun fetchReceipt(trxId: String) {
        callService("<REQTYPE>NPWAAEPSTRD</REQTYPE><TID>$trxId</TID>", "NPWA_AEPSTrnRecData", "AppService.asmx", this,object : ResponseCallback {
            override fun onResponse(jsonObj: JSONObject) {
                super.onResponse(jsonObj)
                handleStatusResponse(jsonObj)
            }
        })
    }

    /**
     * Posts to the gateway's /NPWAPI/ path with the given query; onCreate's call "&Method=1" gives
     * "...AEPS1Service.ashx?&Method=1" with an empty body. The progress dialog shown here is
     * dismissed in both onError and onResponse.
     */
    private fun fetchBankList(querystring: String, postbody: String) {
        showProgress(this)
        val apibaseurl = AepsSession.getGatewayUrl() + "/NPWAPI/AEPS1Service.ashx?$querystring"
        val request = AndroidNetworking.post(apibaseurl)
        request.setPriority(Priority.MEDIUM)
        request.addStringBody(postbody)
        request.build().getAsString(object : StringRequestListener {
            override fun onError(error: ANError) {
                dismissProgress()
                showMessage(
                    this@NPAdharpay,
                    error.toString(),
                    R.drawable.nperror
                )
            }

            override fun onResponse(response: String) {
                // Only a reply that starts with "[" is parsed as a bank list. Each element must
                // carry IIN as a long and BankName as a string, and the entries are appended to
                // whatever bankList already holds.
                if (response.startsWith("[")) {
                    val jsonArray = JSONArray(response)
                    val length: Int = jsonArray.length()
                    for (i in 0 until length) {
                        val jsonObject = jsonArray.getJSONObject(i)
                        val bankEntry = BankEntry()
                        bankEntry.iin = jsonObject.getLong("IIN")
                        bankEntry.bankName = jsonObject.getString("BankName")
                        bankList.add(bankEntry)
                    }
                    // The adapter is attached only when the list has entries, so an empty array
                    // leaves the field without one.
                    if(bankList.size > 0) {
                        bankAdapter = BankAdapter(
                            this@NPAdharpay,
                            R.layout.np_listview_raw,
                            bankList
                        )
                        bankList_atv.setAdapter(bankAdapter)
                    }
                }else{
                    // Any other reply text, such as a server message, is shown as it is.
                    showMessage(this@NPAdharpay, response, R.drawable.nperror)
                }
                dismissProgress()
            }
        })
    }

    /**
     * Posts the encoded transaction to the gateway's /NPWAPIWH/ path, with the Base64 text as the
     * CData form parameter and the content type set to application/text. Each branch of onResponse
     * dismisses the progress dialog before it shows anything.
     */
    private fun postTransaction(querystring: String, postbody: String) {
        showProgress(this)
        val apibaseurl = AepsSession.getGatewayUrl() + "/NPWAPIWH/AEPS1Service.ashx?$querystring"
        val request = AndroidNetworking.post(apibaseurl)
        request.setPriority(Priority.MEDIUM)
        request.setContentType("application/text")
        request.addBodyParameter("CData",postbody)
        request.build().getAsString(object : StringRequestListener {
            override fun onError(error: ANError) {
                dismissProgress()
                showMessage(this@NPAdharpay, "Anerror" + error.errorBody, R.drawable.nperror)
            }

            override fun onResponse(response: String) {
                // The reply counts as JSON only if it both starts with "{" and parses;
                // responseJson is null when parsing fails.
                val responseJson = try { JSONObject(response) } catch (e: JSONException) { null }
                if (response.startsWith("{") && responseJson != null) {
                    dismissProgress()
                    if (responseJson.has("Success")) {
                        // getString gives "null" for a JSON null, and this comparison filters that
                        // out. For example, {"Success":null,"Error":"Low balance"} falls to the
                        // Error dialog in the inner else.
                        if (responseJson.getString("Success") != "null") {
                            // The server's success text is shown with a question appended, e.g.
                            // "Done" becomes "Done\n DO you want reciept ?".
                            val Success = responseJson.getString("Success") + "\n DO you want reciept ?"
                            val dialog = c_2(this@NPAdharpay)
                            dialog.m(AepsSession.getDialogTitle())
                                .k(Success)
                                .h(R.color.dialogSuccessBackgroundColor)
                                .j(R.drawable.ic_success, R.color.white)
                                .g(true)
                                .u(getString(R.string.dialog_yes_button))
                                .q(getString(R.string.dialog_no_button))
                                .s(R.color.dialogInfoBackgroundColor)
                                .w(R.color.dialogInfoBackgroundColor)
                                .v(R.color.white)
                                .r(R.color.white)
                                .t {
                                    // The receipt request goes out only when TrnID is present, and
                                    // the reset below runs straight after it without waiting for
                                    // the receipt reply.
                                    if (responseJson.has("TrnID")) {
                                        val TrnID = responseJson.getString("TrnID")
                                        fetchReceipt(TrnID)
                                    }
                                    // This reset puts method back to "5", clears every input and
                                    // the bank choice, ticks both consent boxes again, and hides
                                    // the bank section. Setting firstStep to true means the next
                                    // INFO reply only reveals that section again.
                                    method = "5"
                                    etamt.text = Editable.Factory.getInstance().newEditable("")
                                    npaepsaddmoney_btn.visibility = View.VISIBLE
                                    buttonConfirm.visibility = View.GONE
                                    npet_uid.text = Editable.Factory.getInstance().newEditable("")
                                    bankList_atv.text = Editable.Factory.getInstance().newEditable("")
                                    bankName = ""
                                    bankIin = 0L
                                    amount = 0
                                    pidData = ""
                                    chkAgentConsent.isChecked = true
                                    chkCustomerConsent.isChecked = true
                                    npet_mobile.text =
                                        Editable.Factory.getInstance().newEditable("")
                                    npserviceOption.setSelection(0)
                                    llbank.visibility = View.GONE
                                    npet_uid.requestFocus()
                                    firstStep = true
                                }.p {
                                    // The lambda given to p performs the same reset as the one
                                    // above, except that method keeps its current value and no
                                    // receipt is requested.
                                    etamt.text = Editable.Factory.getInstance().newEditable("")
                                    npaepsaddmoney_btn.visibility = View.VISIBLE
                                    buttonConfirm.visibility = View.GONE
                                    npet_uid.text = Editable.Factory.getInstance().newEditable("")
                                    bankList_atv.text = Editable.Factory.getInstance().newEditable("")
                                    bankName = ""
                                    bankIin = 0L
                                    amount = 0
                                    pidData = ""
                                    chkAgentConsent.isChecked = true
                                    chkCustomerConsent.isChecked = true
                                    npet_mobile.text =
                                        Editable.Factory.getInstance().newEditable("")
                                    npserviceOption.setSelection(0)
                                    llbank.visibility = View.GONE
                                    npet_uid.requestFocus()
                                    firstStep = true
                                }.n()
                        } else {
                            // If Success is JSON null and Error is missing or also JSON null, no
                            // dialog appears; only the progress dialog is gone.
                            if (responseJson.has("Error")) {
                                if (responseJson.getString("Error") != "null") {
                                    val dialog = c_2(this@NPAdharpay)
                                    dialog.m(AepsSession.getDialogTitle())
                                        .k(responseJson.getString("Error"))
                                        .h(R.color.dialogErrorBackgroundColor)
                                        .j(R.drawable.ic_dialog_error, R.color.white)
                                        .g(true)
                                        .u(this@NPAdharpay.getString(R.string.dialog_ok_button))
                                        .w(R.color.dialogErrorBackgroundColor)
                                        .v(R.color.white).t {
                                            // This reset restores method but leaves the consent
                                            // checkboxes as they are.
                                            method = "5"
                                            etamt.text = Editable.Factory.getInstance().newEditable("")
                                            npaepsaddmoney_btn.visibility = View.VISIBLE
                                            buttonConfirm.visibility = View.GONE
                                            npet_uid.text = Editable.Factory.getInstance().newEditable("")
                                            npet_mobile.text = Editable.Factory.getInstance().newEditable("")
                                            bankList_atv.text = Editable.Factory.getInstance().newEditable("")
                                            bankName = ""
                                            bankIin = 0L
                                            amount = 0
                                            pidData = ""
                                            npet_mobile.text =
                                                Editable.Factory.getInstance().newEditable("")
                                            npserviceOption.setSelection(0)
                                            llbank.visibility = View.GONE
                                            npet_uid.requestFocus()
                                            firstStep = true
                                        }.n()
                                }
                            }

                        }
                    } else {
                        // A reply without a Success key but with a non-null Error shows that
                        // error; an Error that is JSON null shows nothing.
                        if (responseJson.has("Error")) {
                            if (responseJson.getString("Error") != "null") {
                                val dialog = c_2(this@NPAdharpay)
                                dialog.m(AepsSession.getDialogTitle())
                                    .k(responseJson.getString("Error"))
                                    .h(R.color.dialogErrorBackgroundColor)
                                    .j(R.drawable.ic_dialog_error, R.color.white)
                                    .g(true)
                                    .u(this@NPAdharpay.getString(R.string.dialog_ok_button))
                                    .w(R.color.dialogErrorBackgroundColor)
                                    .v(R.color.white).t {
                                        // This reset leaves both method and the consent checkboxes
                                        // unchanged, and it clears the rest of the form state.
                                        etamt.text = Editable.Factory.getInstance().newEditable("")
                                        npaepsaddmoney_btn.visibility = View.VISIBLE
                                        buttonConfirm.visibility = View.GONE
                                        npet_uid.text = Editable.Factory.getInstance().newEditable("")
                                        npet_mobile.text = Editable.Factory.getInstance().newEditable("")
                                        bankList_atv.text = Editable.Factory.getInstance().newEditable("")
                                        bankName = ""
                                        bankIin = 0L
                                        amount = 0
                                        pidData = ""
                                        npet_mobile.text =
                                            Editable.Factory.getInstance().newEditable("")
                                        npserviceOption.setSelection(0)
                                        llbank.visibility = View.GONE
                                        npet_uid.requestFocus()
                                        firstStep = true
                                    }.n()
                            }
                        } else {
                            // Every brace is removed, nested ones included, so {"Msg":"Done"} is
                            // shown as "Msg":"Done".
                            val newResp = response.replace("{", "").replace("}", "")
                            val dialog = c_2(this@NPAdharpay)
                            dialog.m(AepsSession.getDialogTitle())
                                .k(newResp)
                                .h(R.color.dialogInfoBackgroundColor)
                                .j(R.drawable.ic_dialog_info, R.color.white)
                                .g(true)
                                .u(this@NPAdharpay.getString(R.string.dialog_ok_button))
                                .w(R.color.dialogInfoBackgroundColor)
                                .v(R.color.white).t {
                                    etamt.text = Editable.Factory.getInstance().newEditable("")
                                    npaepsaddmoney_btn.visibility = View.VISIBLE
                                    buttonConfirm.visibility = View.GONE
                                    npet_uid.text = Editable.Factory.getInstance().newEditable("")
                                    npet_mobile.text = Editable.Factory.getInstance().newEditable("")
                                    bankList_atv.text = Editable.Factory.getInstance().newEditable("")
                                    bankName = ""
                                    bankIin = 0L
                                    amount = 0
                                    pidData = ""
                                    npet_mobile.text =
                                        Editable.Factory.getInstance().newEditable("")
                                    npserviceOption.setSelection(0)
                                    llbank.visibility = View.GONE
                                    npet_uid.requestFocus()
                                    firstStep = true
                                }.n()
                        }
                    }
                } else {
                    // A reply that does not start with "{" or does not parse is shown verbatim, and
                    // the form is then reset.
                    dismissProgress()
                    val dialog = c_2(this@NPAdharpay)
                    dialog.m(AepsSession.getDialogTitle())
                        .k(response)
                        .h(R.color.dialogInfoBackgroundColor)
                        .j(R.drawable.ic_dialog_info, R.color.white)
                        .g(true)
                        .u(this@NPAdharpay.getString(R.string.dialog_ok_button))
                        .w(R.color.dialogInfoBackgroundColor)
                        .v(R.color.white).t {
                            // Whatever the server returned, the form is cleared and firstStep
                            // returns to true here as well; method keeps its value.
                            etamt.text = Editable.Factory.getInstance().newEditable("")
                            npaepsaddmoney_btn.visibility = View.VISIBLE
                            buttonConfirm.visibility = View.GONE
                            npet_uid.text = Editable.Factory.getInstance().newEditable("")
                            npet_mobile.text = Editable.Factory.getInstance().newEditable("")
                            bankList_atv.text = Editable.Factory.getInstance().newEditable("")
                            bankName = ""
                            bankIin = 0L
                            amount = 0
                            pidData = ""
                            npet_mobile.text =
                                Editable.Factory.getInstance().newEditable("")
                            npserviceOption.setSelection(0)
                            llbank.visibility = View.GONE
                            npet_uid.requestFocus()
                            firstStep = true
                        }.n()
                }
            }
        })
    }

    /**
     * Creates a fresh dialog on every call and overwrites the field, so dismissProgress only ever
     * reaches the latest one. The custom layout is set after show(), and only a ClassCastException
     * is caught.
     */
    override fun showProgress(c: Context) {
        try {
            NPpleaseWaitDialog = ProgressDialog(c)
            NPpleaseWaitDialog.show()
            NPpleaseWaitDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            NPpleaseWaitDialog.setContentView(R.layout.npprogress_dialog)
            NPpleaseWaitDialog.isIndeterminate = true
            NPpleaseWaitDialog.setCancelable(false)
            NPpleaseWaitDialog.setCanceledOnTouchOutside(false)
        } catch (e: ClassCastException) {
            e.printStackTrace()
            showMessage(
                c,
                c.resources.getString(R.string.nperror_occured),
                R.drawable.nperror
            )
        }
    }

    /**
     * Needs showProgress to have run at least once; before that, the lateinit field is unset and
     * the access throws.
     */
    override fun dismissProgress() {
        if (NPpleaseWaitDialog.isShowing)
            NPpleaseWaitDialog.dismiss()
    }

    /**
     * Kotlin's toByteArray uses UTF-8, and Base64.DEFAULT wraps the output into lines and ends it
     * with a line break.
     */
    fun base64Encode(encodeMe: String): String? {
        return Base64.encodeToString(encodeMe.toByteArray(), Base64.DEFAULT)
    }
    lateinit var NPpleaseWaitDialog: ProgressDialog

    /**
     * Results with RESULT_OK are routed by request code, and a null data intent is ignored. Any
     * other result code shows a message chosen by request code, with a generic text for codes this
     * class does not use.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (RESULT_OK == resultCode) {
            when (requestCode) {
                captureRequestCode -> {
                    data?.let { handlePidData(it) }
                }
                discoveryRequestCode -> data?.let {
                    handleDeviceInfo(it)
                }
            }
        } else {
            val (msg,icon) = when (requestCode) {
                captureRequestCode -> Pair("Fingerprint capture failed! , please try again",R.drawable.nperror)
                discoveryRequestCode -> Pair("Service Discovery Failed! , please try again",R.drawable.nperror)
                else -> Pair("Something went wrong! , please try again",R.drawable.nperror)
            }
            showMessage(this, msg, icon)
        }
    }

    /**
     * After the default back handling, it also opens NPHomePage with a slide animation.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        val home = Intent(this, NPHomePage::class.java)
        startActivity(home)
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.np_aeps)
        val colorCode = AepsSession.getThemeColor()
        // Color.parseColor throws on text it cannot parse, so the session theme colour must be a
        // valid colour string such as "#RRGGBB".
        val colorDrawable = ColorDrawable(Color.parseColor(colorCode))
        supportActionBar!!.setBackgroundDrawable(colorDrawable)
        val walletmobileno = findViewById<EditText>(R.id.npet_walletmobile)
        etamt = findViewById<EditText>(R.id.npet_walletamount)
        val serviceMap = HashMap<String, String>()
        // The two arrays are read side by side: serviceArray[i] maps to packageArray[i], so
        // packageArray needs at least as many entries.
        var serviceArray: Array<String> = resources.getStringArray(R.array.NPRDserviceType)
        var packageArray: Array<String> = resources.getStringArray(R.array.NPRDservicePackage)
        serviceTypes = ArrayList(listOf(*serviceArray))
        val statusArray: Array<String> = resources.getStringArray(R.array.np_statusttOption)
        val statustt: java.util.ArrayList<String> = ArrayList(listOf(*statusArray))
        statustt.remove("All Type")
        for (i in serviceArray.indices) {
            serviceMap[serviceArray[i]] = packageArray[i]
        }
        val serviceAdapter =
                OptionListAdapter(this, R.layout.np_listview_raw, R.id.desc, serviceTypes)
        val serviceSpinner = findViewById<Spinner>(R.id.npserviceOption)
        serviceSpinner.adapter = serviceAdapter
        findViewById<Spinner>(R.id.sp_trntype).visibility = View.GONE
        findViewById<TableLayout>(R.id.cardTable2).visibility = View.GONE
        // Restores the last saved device. Each index is checked and the last match wins; for
        // example, a saved package equal to packageArray[2] selects index 2. Nothing is selected
        // when nothing was saved.
        for (i in packageArray.indices)
            if (getPreferences(MODE_PRIVATE).getString(
                        getString(R.string.np_selectedservies),
                        ""
                ).equals(packageArray[i].toString())
            ) {
                findViewById<Spinner>(R.id.npserviceOption).setSelection(i)
            }
        // Picking a bank stores its IIN and name for the request and shows the name in the field
        // and in txnbank.
        bankList_atv.setOnItemClickListener { _, _, position, _ ->
            if (bankAdapter!!.count > 0 && bankAdapter!!.getItem(position)!!.bankName !== null) {
                bankIin = bankAdapter!!.getItem(position)!!.iin
                bankName = bankAdapter!!.getItem(position)!!.bankName!!
                bankList_atv.setText(bankName)
                findViewById<TextView>(R.id.txnbank).text = bankName
            } else {
                bankList_atv.setText("")
                findViewById<TextView>(R.id.txnbank).text = ""
            }
        }
        findViewById<Spinner>(R.id.npserviceOption).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    selectedItemView: View?,
                    position: Int,
                    id: Long
                ) {
                    // Position 0 counts as no device chosen, and then the only effect is clearing
                    // txnbank.
                    if (position > 0) {
                        val serviceSelected: String =
                            findViewById<Spinner>(R.id.npserviceOption).getSelectedItem().toString()
                        // The !! requires the selected label to be a key of serviceMap, which
                        // holds when both come from the same array.
                        fingerprintPackage = serviceMap[serviceSelected]!!
                        // The saved package is the value that the restore loop in onCreate
                        // compares against.
                        val preferences: SharedPreferences =
                            this@NPAdharpay.getPreferences(Context.MODE_PRIVATE) ?: return
                        val editor: SharedPreferences.Editor = preferences.edit()
                        editor.putString(getString(R.string.np_selectedservies), fingerprintPackage)
                        editor.apply()
                    } else {
                        findViewById<TextView>(R.id.txnbank).text = ""
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
        // Checks run in this order: Aadhaar field, device, mobile, the two consents, then the
        // bank. The amount is parsed before the checks, so it is updated even when a check fails.
        buttonConfirm.setOnClickListener {
            val amountLength = (etamt.text.toString()).length
            if (amountLength > 0) {
                amount = etamt.text.toString().toInt()
            }
            if (npet_uid.text.toString().length == 0) {
                showMessage(
                    this,
                    resources.getString(R.string.plsenteraaharno),
                    R.drawable.nperror
                )
                npet_uid.requestFocus()
            } else if (npserviceOption.selectedItemPosition == 0) {
                showMessage(this, "Please Select Device Type", R.drawable.nperror)
                npserviceOption.requestFocus()
            } else if (npet_mobile.text.toString().length == 0 || npet_mobile.text.toString().length != 10) {
                showMessage(
                    this,
                    resources.getString(R.string.plsentermobileno),
                    R.drawable.nperror
                )
                npet_mobile.requestFocus()
            }else if (!chkAgentConsent.isChecked) {
                showMessage(this, "Please Accept Agent Consent." , R.drawable.nperror)
            }else if (!chkCustomerConsent.isChecked) {
                showMessage(this, "Please Accept Customer Consent." , R.drawable.nperror)
            } else if (bankIin == 0L) {
                // The resets clear the bank, so one must be picked again.
                showMessage(this, "Please Select Bank", R.drawable.nperror)
                bankList_atv.requestFocus()
            } else {
                // Confirm becomes visible in the same step that sets firstStep to false, so this
                // INFO reply leads on to capture instead of the first-step branch.
                try {
                    val intent = Intent("in.gov.uidai.rdservice.fp.INFO")
                    intent.setPackage(fingerprintPackage)
                    startActivityForResult(
                        Intent.createChooser(intent, "Select app for fingerprint capture"),
                        discoveryRequestCode
                    )
                } catch (e: Exception) {
                    // ignore
                    e.printStackTrace()
                }
            }
        }
        // Each preset writes a string resource into the amount field; the number is parsed only
        // when Confirm is pressed.
        findViewById<TextView>(R.id.fivehundred).setOnClickListener { view: View? -> etamt.setText(resources.getString(R.string._500)) }
        findViewById<TextView>(R.id.thousand).setOnClickListener { view: View? -> etamt.setText(resources.getString(R.string._1500)) }
        findViewById<TextView>(R.id.hundred).setOnClickListener { view: View? -> etamt.setText(resources.getString(R.string._1000)) }
        findViewById<TextView>(R.id.txt_twothousand).setOnClickListener { view: View? -> etamt.setText(resources.getString(R.string._2000)) }
        findViewById<TextView>(R.id.txt_threethousand).setOnClickListener { view: View? -> etamt.setText(resources.getString(R.string._3000)) }
        findViewById<TextView>(R.id.txt_fivethousand).setOnClickListener { view: View? -> etamt.setText(resources.getString(R.string._5000)) }
                // Requested once at creation, with Method=1 and an empty body; the progress dialog
                // covers the wait.
                fetchBankList("&Method=1","")
        // The first-step button checks the Aadhaar field, mobile, device and a loaded bank list,
        // but neither consent nor a bank choice. The INFO reply it triggers reveals the bank
        // section and Confirm.
        findViewById<Button>(R.id.npaepsaddmoney_btn).setOnClickListener {

            if (npet_uid.text.toString().length == 0) {
                showMessage(
                    this,
                    resources.getString(R.string.plsenteraaharno),
                    R.drawable.nperror
                )
                npet_uid.requestFocus()
            } else if (npet_mobile.text.toString().length == 0 || npet_mobile.text.toString().length != 10) {
                showMessage(
                    this,
                    resources.getString(R.string.plsentermobileno),
                    R.drawable.nperror
                )
                npet_mobile.requestFocus()
            }  else if (npserviceOption.selectedItemPosition == 0) {
                showMessage(this, "Please Select Device Type", R.drawable.nperror)
                npserviceOption.requestFocus()
            } else if (bankList.size == 0) {
                // Focus moves to the device spinner, since there is no bank field to fix at this
                // step.
                showMessage(this, "Bank List is Not Found Please Try After Some time", R.drawable.nperror)
                npserviceOption.requestFocus()
            } else {
                try {
                    val intent = Intent("in.gov.uidai.rdservice.fp.INFO")
                    intent.setPackage(fingerprintPackage)
                    startActivityForResult(
                        Intent.createChooser(intent, "Select app for fingerprint capture"),
                        discoveryRequestCode
                    )
                } catch (e: Exception) {
                    // ignore
                    e.printStackTrace()
                }
            }
        }
    }
}
