/*
 * Robolectric checks on the AEPS, Aadhaar Pay and authentication screens. Each screen must open
 * with a blue action bar, its title, and the service-type spinner filled from the NPRDserviceType
 * array. AEPS must also list three transaction types, while Aadhaar Pay hides that spinner.
 */
package com.nornenix

import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.Spinner

import androidx.appcompat.app.AppCompatActivity

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ScreensTest : GatewayTest() {
    /**
     * Reads the adapter's items by position, from 0 to count - 1, so the spinners can be compared
     * as plain lists.
     */
    private fun Spinner.items() = (0 until count).map { getItemAtPosition(it) }

    private fun assertOpened(activity: AppCompatActivity, title: String) {
        val bar = activity.findViewById<View>(androidx.appcompat.R.id.action_bar_container)
        // The action-bar container keeps its colour in the private field mBackground, so it is
        // read by reflection. 0xFF1565C0.toInt() is that opaque ARGB value as a signed Int.
        assertEquals(0xFF1565C0.toInt(), ReflectionHelpers.getField<ColorDrawable>(bar, "mBackground").color)
        assertEquals(title, activity.supportActionBar!!.title)
        assertEquals(activity.resources.getStringArray(R.array.NPRDserviceType).toList(),
            activity.findViewById<Spinner>(R.id.npserviceOption).items())
    }

    @Test
    fun eachScreenOpensWithItsLayoutColourTitleAndSpinners() {
        val aeps = open(NPAeps::class.java)
        assertOpened(aeps, "NP AEPS")
        assertEquals(listOf("Cash Withdraw", "Balance Enquiry", "Mini Statement"), aeps.findViewById<Spinner>(R.id.sp_trntype).items())
        val pay = open(NPAdharpay::class.java)
        assertOpened(pay, "NP AEPS")
        assertEquals(View.GONE, pay.findViewById<View>(R.id.sp_trntype).visibility)
        assertOpened(open(NPAepsFAAuthentication::class.java, "AANO" to "999941057058", "Mob" to "9876543210", "Method" to "11"), "Authentication")
    }
}
