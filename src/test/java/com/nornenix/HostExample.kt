/*
 * This test prints and asserts nothing. It shows the home page's title and the labels of its two
 * buttons. After an AEPS click, it builds the authentication screen from the started intent and
 * shows its action-bar title and its prefilled Aadhaar and mobile fields.
 */
package com.nornenix

import android.view.View
import android.widget.Button
import android.widget.TextView

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The host's part, as an example: starts the gateway stand-in, launches NPHomePage with a session
 * pointing at it, and prints what the home page and the authentication screen show.
 * Run: mvn -B test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner::class)
class HostExample : GatewayTest() {
    @Test
    fun run() {
        val home = open(NPHomePage::class.java, "SSNID" to "SSN1", "ASKEY" to "KEY1", "TITLE" to "Agent Bank",
            "GATEWAY" to gateway.url(), "AANO" to "999941057058", "Mob" to "9876543210")
        println("Gateway stand-in: " + gateway.url())
        println("Home page '" + home.title + "': buttons " + listOf(R.id.npaeps_btn, R.id.npaadharpay_btn).map { home.findViewById<Button>(it).text })
        home.findViewById<View>(R.id.npaeps_btn).performClick()
        // Under Robolectric, performClick only records the intent, so the next screen is built
        // from that recorded intent and taken through setup by hand.
        val auth = Robolectric.buildActivity(NPAepsFAAuthentication::class.java, shadowOf(home).nextStartedActivity).setup().get()
        println("AEPS -> '" + auth.supportActionBar!!.title + "': Aadhaar " + auth.findViewById<TextView>(R.id.npet_uid).text +
            ", mobile " + auth.findViewById<TextView>(R.id.npet_mobile).text + ", Confirm to authenticate by fingerprint")
    }
}
