/*
 * Copies the session values from its launch intent into AepsSession. Either menu button then opens
 * the agent authentication screen, passing the agent's Aadhaar and mobile, method 11 and the name
 * of the page to open next.
 */
package com.nornenix

import android.content.Intent
import android.os.Bundle
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

import com.nornenix.model.AepsSession

/**
 * The app's start. The host launches it with the session (SSNID, ASKEY, THEME, TITLE, LAT, LNG,
 * GATEWAY) and the agent's Aadhaar and mobile (AANO, Mob); AEPS and Aadhaar Pay each authenticate
 * the agent first.
 */
class NPHomePage : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.np_homepage)
        // An extra is applied only when it is present, so a missing one leaves the session's
        // current or default value.
        intent.getStringExtra("SSNID")?.let { AepsSession.setSessionId(it) }
        intent.getStringExtra("ASKEY")?.let { AepsSession.setAuthKey(it) }
        intent.getStringExtra("THEME")?.let { AepsSession.setThemeColor(it) }
        intent.getStringExtra("TITLE")?.let { AepsSession.setDialogTitle(it) }
        intent.getStringExtra("LAT")?.let { AepsSession.setLatitude(it) }
        intent.getStringExtra("LNG")?.let { AepsSession.setLongitude(it) }
        intent.getStringExtra("GATEWAY")?.let { AepsSession.setGatewayUrl(it) }
        findViewById<Button>(R.id.npaeps_btn).setOnClickListener { authenticate(R.string.aeps) }
        findViewById<Button>(R.id.npaadharpay_btn).setOnClickListener { authenticate(R.string.aadharpay) }
    }

    private fun authenticate(nextPage: Int) {
        val next = Intent(this, NPAepsFAAuthentication::class.java)
        next.putExtra("AANO", intent.getStringExtra("AANO"))
        next.putExtra("Mob", intent.getStringExtra("Mob"))
        next.putExtra("Method", "11")
        // The page name is sent as the string text, not as a resource id.
        next.putExtra("nextpagenm", getString(nextPage))
        startActivity(next)
        overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left)
    }
}
