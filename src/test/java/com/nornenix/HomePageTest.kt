package com.nornenix

import android.view.View

import com.nornenix.model.AepsSession

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomePageTest : GatewayTest() {
    @Test
    fun homePageTakesTheSessionAndOpensAuthenticationForEachService() {
        val home = open(NPHomePage::class.java, "SSNID" to "S9", "ASKEY" to "K9", "THEME" to "#00796B", "TITLE" to "Agent Bank",
            "LAT" to "28.61", "LNG" to "77.20", "GATEWAY" to gateway.url(), "AANO" to "999941057058", "Mob" to "9876543210")
        // AANO and Mob are not read back from AepsSession here; they are checked below as extras
        // of the screen that each button starts.
        assertEquals(listOf("S9", "K9", "#00796B", "Agent Bank", "28.61", "77.20", gateway.url()), listOf(AepsSession.getSessionId(),
            AepsSession.getAuthKey(), AepsSession.getThemeColor(), AepsSession.getDialogTitle(), AepsSession.getLatitude(),
            AepsSession.getLongitude(), AepsSession.getGatewayUrl()))
        // Both buttons start the same authentication screen, so only the nextpagenm extra tells
        // AEPS from Aadhaar Pay.
        for ((button, next) in listOf(R.id.npaeps_btn to "AEPS", R.id.npaadharpay_btn to "Aadhaar Pay")) {
            home.findViewById<View>(button).performClick()
            // nextStartedActivity takes the intent off the shadow's queue, so each pass of the
            // loop sees only the intent that its own click started.
            val started = shadowOf(home).nextStartedActivity
            assertEquals(NPAepsFAAuthentication::class.java.name, started.component!!.className)
            assertEquals(listOf("999941057058", "9876543210", "11", next),
                listOf("AANO", "Mob", "Method", "nextpagenm").map { started.getStringExtra(it) })
        }
    }

    @Test
    fun backFromEachScreenReturnsHome() {
        for (screen in listOf(NPAepsFAAuthentication::class.java, NPAeps::class.java, NPAdharpay::class.java)) {
            val activity = open(screen)
            activity.onBackPressed()
            assertEquals(NPHomePage::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        }
    }
}
