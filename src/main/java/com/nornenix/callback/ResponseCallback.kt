/*
 * Listener for callService results, whose onResponse does nothing unless overridden.
 */
package com.nornenix.callback

import org.json.JSONObject

/** Receives the JSON result of MainActivity.callService. */
interface ResponseCallback {
    fun onResponse(response: JSONObject) {}
}
