/*
 * Gives the screens shared dialogs and the gateway's SOAP service. The subclass shows progress
 * when a call starts. callService then wraps parameters in a SOAP 1.2 envelope and posts it to the
 * session's gateway URL. From the reply it takes the text of the <method>Result element, parses it
 * into a JSONObject and hands that to the callback. Network and parse failures end in an error
 * dialog, and the callback never runs.
 */
package com.nornenix

import android.app.AlertDialog
import android.content.Context

import androidx.appcompat.app.AppCompatActivity

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.StringRequestListener
import com.nornenix.callback.ResponseCallback
import com.nornenix.model.AepsSession

import org.json.JSONObject
import org.xml.sax.InputSource

import java.io.StringReader

import javax.xml.parsers.DocumentBuilderFactory

/** Base of the three screens: messages, a progress indicator and the gateway's SOAP service. */
abstract class MainActivity : AppCompatActivity() {
    /**
     * Each callService calls this once, and exactly one dismissProgress follows on whichever
     * listener branch runs.
     */
    abstract fun showProgress(context: Context)

    abstract fun dismissProgress()

    /** Shows message in an alert with icon and the session's dialog title. */
    fun showMessage(context: Context, message: String, icon: Int) {
        AlertDialog.Builder(context)
            .setTitle(AepsSession.getDialogTitle())
            .setIcon(icon)
            .setMessage(message)
            .setPositiveButton(R.string.dialog_ok_button, null)
            .show()
    }

    /**
     * Calls method of the gateway's SOAP service (such as AppService.asmx) with parameters, the
     * method's XML elements, and hands its result, a JSON text, to callback on the main thread.
     */
    fun callService(parameters: String, method: String, service: String, context: Context, callback: ResponseCallback) {
        showProgress(context)
        // parameters is put in as raw text, so it must already be well-formed XML elements.
        val envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                "<soap12:Envelope xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"><soap12:Body>" +
                "<$method xmlns=\"http://tempuri.org/\">$parameters</$method></soap12:Body></soap12:Envelope>"
        // The URL and service are joined with one slash, so a gateway URL with a trailing slash
        // would produce a double slash.
        val request = AndroidNetworking.post(AepsSession.getGatewayUrl() + "/" + service)
        request.addStringBody(envelope)
        request.setContentType("application/soap+xml; charset=utf-8")
        request.build().getAsString(object : StringRequestListener {
            override fun onError(error: ANError) {
                dismissProgress()
                showMessage(context, error.errorBody, R.drawable.nperror)
            }

            override fun onResponse(response: String) {
                dismissProgress()
                val result = try {
                    val factory = DocumentBuilderFactory.newInstance()
                    // Namespace awareness is what lets the wildcard lookup below match the result
                    // element in the service namespace.
                    factory.isNamespaceAware = true
                    val document = factory.newDocumentBuilder().parse(InputSource(StringReader(response)))
                    // For a method named GetBanks, the element sought is GetBanksResult. If it is
                    // absent, item(0) is null. That case lands in the catch, and so does text that
                    // is not a JSON object.
                    JSONObject(document.getElementsByTagNameNS("*", method + "Result").item(0).textContent)
                } catch (e: Exception) {
                    e.printStackTrace()
                    showMessage(context, getString(R.string.nperror_occured), R.drawable.nperror)
                    // Returning here keeps the callback from running without a result.
                    return
                }
                callback.onResponse(result)
            }
        })
    }
}
