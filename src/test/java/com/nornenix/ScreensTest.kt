package com.nornenix

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.Spinner

import androidx.appcompat.app.AppCompatActivity
import org.robolectric.RuntimeEnvironment

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ScreensTest : GatewayTest() {
    private fun <T : Activity> open(screen: Class<T>, intent: Intent = Intent(RuntimeEnvironment.getApplication(), screen)): T =
        Robolectric.buildActivity(screen, intent).setup().get()

    private fun assertOpened(activity: AppCompatActivity, title: String) {
        val bar = activity.findViewById<View>(androidx.appcompat.R.id.action_bar_container)
        assertEquals(0xFF1565C0.toInt(), ReflectionHelpers.getField<ColorDrawable>(bar, "mBackground").color)
        assertEquals(title, activity.supportActionBar!!.title)
        val devices = activity.findViewById<Spinner>(R.id.npserviceOption)
        assertEquals(activity.resources.getStringArray(R.array.NPRDserviceType).toList(),
            (0 until devices.count).map { devices.getItemAtPosition(it) })
    }

    @Test
    fun eachScreenOpensWithItsLayoutColourTitleAndSpinners() {
        val aeps = open(NPAeps::class.java)
        assertOpened(aeps, "NP AEPS")
        val types = aeps.findViewById<Spinner>(R.id.sp_trntype)
        assertEquals(listOf("Cash Withdraw", "Balance Enquiry", "Mini Statement"), (0 until types.count).map { types.getItemAtPosition(it) })
        val pay = open(NPAdharpay::class.java)
        assertOpened(pay, "NP AEPS")
        assertEquals(View.GONE, pay.findViewById<View>(R.id.sp_trntype).visibility)
        val intent = Intent(RuntimeEnvironment.getApplication(), NPAepsFAAuthentication::class.java)
            .putExtra("AANO", "999941057058").putExtra("Mob", "9876543210").putExtra("Method", "11")
        assertOpened(open(NPAepsFAAuthentication::class.java, intent), "Authentication")
    }
}
