/*
 * Stand-in for the view accessors of layout np_aeps that Kotlin's Android Extensions (a Gradle-only
 * compiler plugin) would generate: each finds its view in the activity.
 */
package kotlinx.android.synthetic.main.np_aeps

import android.app.Activity
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner

import androidx.appcompat.widget.AppCompatCheckBox

import com.nornenix.R

/**
 * Each access calls findViewById again, whereas the plugin's generated accessors cache the views
 * they find for each activity.
 */
val Activity.llbank: LinearLayout get() = findViewById(R.id.llbank)
val Activity.npaepsaddmoney_btn: Button get() = findViewById(R.id.npaepsaddmoney_btn)
val Activity.buttonConfirm: Button get() = findViewById(R.id.buttonConfirm)
val Activity.npet_uid: EditText get() = findViewById(R.id.npet_uid)
val Activity.npet_mobile: EditText get() = findViewById(R.id.npet_mobile)
val Activity.npserviceOption: Spinner get() = findViewById(R.id.npserviceOption)
val Activity.bankList: AutoCompleteTextView get() = findViewById(R.id.bankList)
val Activity.chkAgentConsent: AppCompatCheckBox get() = findViewById(R.id.chkAgentConsent)
val Activity.chkCustomerConsent: AppCompatCheckBox get() = findViewById(R.id.chkCustomerConsent)
