/*
 * Runs a fingerprint authentication flow: it validates the Aadhaar and mobile numbers passed in by
 * the caller, asks the chosen RD service app for its status, then asks the same app for a
 * fingerprint capture. After the user confirms, it builds a JSON request, Base64-encodes it and
 * posts it to the gateway. The reply is then sorted into success, error, plain-JSON or non-JSON
 * handling. Shared fields carry state between steps: aadhaarNo, mobileNo and authMethod come from
 * the launch intent, devicePackage from the spinner, and pidData from the capture result. Calls
 * must run in order: confirm click, discovery result, capture result, submit, response. When a
 * success arrives and the method is not "11", the same capture is resent with method "11".
 */
package com.nornenix;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;
import com.nornenix.adapter.OptionListAdapter;
import com.nornenix.model.AepsSession;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import kotlin.UninitializedPropertyAccessException;
import kotlin.text.StringsKt;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All request and response handling runs on callbacks of this activity, so the fields below are
 * read and written in turn by onCreate, the click handler, the activity results and the network
 * listener.
 */
public final class NPAepsFAAuthentication extends MainActivity {
    /**
     * Stays null until the first showProgress call; getPleaseWaitDialog throws while it is null.
     */
    public ProgressDialog pleaseWaitDialog;
    private Spinner serviceSpinner;

    /**
     * Memo of findViewById results keyed by view id, filled lazily by findCachedView. Ids whose
     * lookup returned null are never stored.
     */
    public Map<Integer, View> viewCache = new LinkedHashMap<>();
    /**
     * Empty until the user picks a spinner entry past position 0. It becomes the target package
     * for both the INFO and the CAPTURE intents.
     */
    private String devicePackage = "";

    // Request code for RD service discovery
    private final int discoveryRequestCode = 7006;

    // Request code for fingerprint capture
    private final int captureRequestCode = 7000;

    /**
     * Holds the raw PID_DATA from capture, then replaces it with its HTML-encoded form. Both the
     * first submission and the retry send the encoded text.
     */
    private String pidData = "";

    private String aadhaarNo = "";

    private String mobileNo = "";

    /**
     * The value "11" picks the Authentication title in onCreate and the navigation branch after a
     * successful reply. Any other value causes one resubmission with "11".
     */
    private String authMethod = "";
    /**
     * Rebuilt in onCreate from the NPRDserviceType array; it is the same list the spinner adapter
     * shows, so spinner positions match array indices.
     */
    private ArrayList<String> deviceTypes = new ArrayList<>();

    /**
     * Shows the progress dialog, then posts requestData as the CData form field. The query is
     * appended after "?", so a query of "&Method=11" gives a URL ending in
     * "AEPS1Service.ashx?&Method=11". Every response branch dismisses the progress dialog first.
     */
    private final void postToService(String query, String requestData) {
        showProgress(this);
        ANRequest.PostRequestBuilder request = AndroidNetworking.post(AepsSession.getGatewayUrl() + "/NPWAPIWH/AEPS1Service.ashx?" + query);
        request.setPriority(Priority.MEDIUM);
        request.addBodyParameter("CData", requestData);
        request.setContentType("application/text");
        // The reply body arrives as a raw string and is parsed here, not by the networking
        // library, so non-JSON replies reach onResponse instead of onError.
        request.build().getAsString(new StringRequestListener() {
            @Override
            public void onError(ANError error) {
                // Transport or HTTP failures end the flow with a message built from the error
                // body. No retry is made.
                dismissProgress();
                showMessage(NPAepsFAAuthentication.this, "Anerror" + error.getErrorBody(), R.drawable.nperror);
            }

            @Override
            public void onResponse(String response) {
                try {
                    // Declared before the branches so the plain-JSON and non-JSON paths both reach
                    // the shared calls after the if/else. The Success and Error paths make those
                    // calls themselves and return.
                    c.c.a.a.c_2 dialog;
                    c.c.a.a.k.a_2 onDismiss;
                    // Only a reply that starts with "{" and parses is handled as JSON.
                    JSONObject jSONObject = null;
                    try {
                        jSONObject = new JSONObject(response);
                    } catch (JSONException notJson) {
                        // Shown verbatim below, as any other reply that is not JSON.
                    }
                    // Both tests must pass. A reply that parses but does not begin with "{", such
                    // as one with leading whitespace, goes to the else branch and is used as raw
                    // text.
                    if (response.startsWith("{") && jSONObject != null) {
                        dismissProgress();
                        // Success is checked before Error, so a reply holding both keys follows
                        // the Success path. On Android, getString turns a JSON null into the text
                        // "null", so a null value and the literal string "null" are treated the
                        // same.
                        if (jSONObject.has("Success")) {
                            if (!jSONObject.getString("Success").equals("null")) {
                                dialog = new c.c.a.a.c_2(NPAepsFAAuthentication.this);
                                dialog.m(AepsSession.getDialogTitle());
                                dialog.k(jSONObject.getString("Success"));
                                dialog.h(R.color.dialogSuccessBackgroundColor);
                                dialog.j(R.drawable.ic_success, R.color.white);
                                dialog.g(true);
                                dialog.u(NPAepsFAAuthentication.this.getString(R.string.dialog_ok_button));
                                dialog.w(R.color.dialogInfoBackgroundColor);
                                dialog.v(R.color.white);
                                // The lambda chosen here depends on authMethod at the moment it
                                // runs, not when the reply arrived.
                                onDismiss = () -> {
                                    NPAepsFAAuthentication activity = NPAepsFAAuthentication.this;
                                    if (activity.getAuthMethod().equals("11")) {
                                        String ms = activity.getIntent().getStringExtra("nextpagenm");
                                        Intent nextIntent;
                                        // The nextpagenm extra is compared with the aeps and
                                        // aadharpay resource strings. Each match opens its own
                                        // activity with pagenm set to "Home".
                                        if (ms.equals(activity.getResources().getString(R.string.aeps))) {
                                            nextIntent = new Intent(activity, NPAeps.class);
                                        } else {
                                            String nextPage = activity.getIntent().getStringExtra("nextpagenm");
                                            // When nextpagenm matches neither resource string, the
                                            // lambda returns without navigating and the activity
                                            // stays open.
                                            if (!nextPage.equals(activity.getResources().getString(R.string.aadharpay))) {
                                                return;
                                            }
                                            nextIntent = new Intent(activity, NPAdharpay.class);
                                        }
                                        nextIntent.putExtra("pagenm", "Home");
                                        activity.startActivity(nextIntent);
                                        activity.overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                                        // finish removes this screen, so back from the next page
                                        // does not return to the confirmation state.
                                        activity.finish();
                                        activity.setLoading(true);
                                    } else {
                                        // Retry the request with the authentication method
                                        activity.setAuthMethod("11");
                                        JSONObject request = new JSONObject();
                                        try {
                                            request.put("SSNID", AepsSession.getSessionId());
                                            request.put("ASKEY", AepsSession.getAuthKey());
                                            request.put("Method", activity.getAuthMethod());
                                            request.put("UID", activity.getAadhaarNo());
                                            request.put("CNO", activity.getMobileNo());
                                            request.put("BIN", 0);
                                            request.put("BNM", "");
                                            request.put("AMT", 0);
                                            request.put("TMD", "31");
                                            request.put("LAT", AepsSession.getLatitude());
                                            request.put("LNG", AepsSession.getLongitude());
                                            // Reuses the stored pidData, which is already
                                            // HTML-encoded, so the resend carries the same capture
                                            // as the first request without a new fingerprint scan.
                                            request.put("RDCI", StringsKt.trim(activity.getPidData()).toString());
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        String requestJson = request.toString();
                                        String base64 = activity.encodeBase64(requestJson);
                                        String query = "&Method=" + activity.getAuthMethod();
                                        activity.postToService(query, base64);
                                    }
                                };
                            } else {
                                // A reply whose Success is null and which has no usable Error
                                // produces no dialog. The progress dialog is already dismissed, so
                                // the screen simply returns to idle.
                                if (!jSONObject.has("Error") || jSONObject.getString("Error").equals("null")) {
                                    return;
                                }
                                dialog = new c.c.a.a.c_2(NPAepsFAAuthentication.this);
                                dialog.m(AepsSession.getDialogTitle());
                                dialog.k(jSONObject.getString("Error"));
                                dialog.h(R.color.dialogErrorBackgroundColor);
                                dialog.j(R.drawable.ic_dialog_error, R.color.white);
                                dialog.g(true);
                                dialog.u(NPAepsFAAuthentication.this.getString(R.string.dialog_ok_button));
                                dialog.w(R.color.dialogErrorBackgroundColor);
                                dialog.v(R.color.white);
                                onDismiss = () -> NPAepsFAAuthentication.this.setLoading(true);
                            }
                            // These calls are made here, followed by a return, so the shared calls
                            // after the outer if/else do not run a second time for the same
                            // dialog.
                            dialog.t(onDismiss);
                            dialog.n();
                            return;
                        }
                        // Reached only for JSON without a Success key. An Error value of null
                        // again ends handling silently.
                        if (jSONObject.has("Error")) {
                            if (jSONObject.getString("Error").equals("null")) {
                                return;
                            }
                            dialog = new c.c.a.a.c_2(NPAepsFAAuthentication.this);
                            dialog.m(AepsSession.getDialogTitle());
                            dialog.k(jSONObject.getString("Error"));
                            dialog.h(R.color.dialogErrorBackgroundColor);
                            dialog.j(R.drawable.ic_dialog_error, R.color.white);
                            dialog.g(true);
                            dialog.u(NPAepsFAAuthentication.this.getString(R.string.dialog_ok_button));
                            dialog.w(R.color.dialogErrorBackgroundColor);
                            dialog.v(R.color.white);
                            onDismiss = () -> NPAepsFAAuthentication.this.setLoading(true);
                            dialog.t(onDismiss);
                            dialog.n();
                            return;
                        }
                        // JSON with neither key is shown with its braces stripped. For example
                        // {"Msg":"Done"} becomes "Msg":"Done", with the quotes kept.
                        String k = response.replace("{", "").replace("}", "");
                        dialog = new c.c.a.a.c_2(NPAepsFAAuthentication.this);
                        dialog.m(AepsSession.getDialogTitle());
                        dialog.k(k);
                        dialog.h(R.color.dialogInfoBackgroundColor);
                        dialog.j(R.drawable.ic_dialog_info, R.color.white);
                        dialog.g(true);
                        dialog.u(NPAepsFAAuthentication.this.getString(R.string.dialog_ok_button));
                        dialog.w(R.color.dialogInfoBackgroundColor);
                        dialog.v(R.color.white);
                        onDismiss = () -> NPAepsFAAuthentication.this.setLoading(true);
                    } else {
                        // Non-JSON replies, such as plain text or HTML error pages, are passed to
                        // the dialog unchanged.
                        dismissProgress();
                        dialog = new c.c.a.a.c_2(NPAepsFAAuthentication.this);
                        dialog.m(AepsSession.getDialogTitle());
                        dialog.k(response);
                        dialog.h(R.color.dialogInfoBackgroundColor);
                        dialog.j(R.drawable.ic_dialog_info, R.color.white);
                        dialog.g(true);
                        dialog.u(NPAepsFAAuthentication.this.getString(R.string.dialog_ok_button));
                        dialog.w(R.color.dialogInfoBackgroundColor);
                        dialog.v(R.color.white);
                        onDismiss = () -> NPAepsFAAuthentication.this.setLoading(true);
                    }
                    dialog.t(onDismiss);
                    dialog.n();
                } catch (Throwable th) {
                    // Rethrows checked exceptions such as JSONException from getString without
                    // wrapping them, so the original type reaches the caller of onResponse.
                    throw sneakyRethrow(th);
                }
            }

            // T is inferred as RuntimeException at the call site, so the compiler accepts throwing
            // a checked Throwable. The cast is erased at run time, so the original object is
            // thrown as it is.
            @SuppressWarnings("unchecked")
            private <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        });
    }

    /**
     * Checks run in a fixed order: a non-empty Aadhaar number, then a spinner position other than
     * the placeholder at 0, then a mobile number of exactly 10 characters. Only when all three
     * pass is service discovery started. The checks use the fields read from the launch intent,
     * not the text currently in the EditTexts.
     */
    private static final void onConfirmClicked(NPAepsFAAuthentication npAepsFAAuthentication, View view) {
        if (npAepsFAAuthentication.aadhaarNo.length() == 0) {
            npAepsFAAuthentication.showMessage(npAepsFAAuthentication, npAepsFAAuthentication.getResources().getString(R.string.plsenteraaharno), R.drawable.nperror);
            ((EditText) npAepsFAAuthentication.findCachedView(R.id.npet_uid)).requestFocus();
            return;
        }
        if (((Spinner) npAepsFAAuthentication.findCachedView(R.id.npserviceOption)).getSelectedItemPosition() == 0) {
            npAepsFAAuthentication.showMessage(npAepsFAAuthentication, "Please Select Device Type", R.drawable.nperror);
            ((Spinner) npAepsFAAuthentication.findCachedView(R.id.npserviceOption)).requestFocus();
            return;
        }
        // Length alone is tested. A 9-character number falls through to the mobile message below,
        // and 10 non-digit characters would pass.
        if (npAepsFAAuthentication.mobileNo.length() != 0 && npAepsFAAuthentication.mobileNo.length() == 10) {
            try {
                // The INFO intent is limited to the package chosen in the spinner. Its result
                // arrives in onActivityResult under discoveryRequestCode. A failure to launch is
                // only printed, with no message to the user.
                Intent intent = new Intent("in.gov.uidai.rdservice.fp.INFO");
                intent.setPackage(npAepsFAAuthentication.devicePackage);
                npAepsFAAuthentication.startActivityForResult(Intent.createChooser(intent, "Select app for fingerprint capture"), npAepsFAAuthentication.discoveryRequestCode);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        npAepsFAAuthentication.showMessage(npAepsFAAuthentication, npAepsFAAuthentication.getResources().getString(R.string.plsentermobileno), R.drawable.nperror);
        ((EditText) npAepsFAAuthentication.findCachedView(R.id.npet_mobile)).requestFocus();
    }

    /**
     * Called only with a non-null result from the capture request. The PID is stored even when
     * empty, and an empty PID stops the flow with a retry message.
     */
    private final void handleCaptureResult(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            String str = "";
            String pid = extras.getString("PID_DATA", "");
            this.pidData = pid;
            if (!pid.equals("") && this.pidData.length() != 0) {
                try {
                    // The multi-line literal keeps its leading spaces after each newline, so the
                    // confirmation text contains those runs of spaces.
                    str = "Please Confirm Authentication \n                AadhaarNo : " + this.aadhaarNo + "\n                MobileNo : " + this.mobileNo + "\n                 ";
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    showMessage(this, getResources().getString(R.string.nperror_occured), R.drawable.nperror);
                }
                // htmlEncode escapes characters such as <, >, & and quotes. For example "<Resp"
                // becomes "&lt;Resp" before it is put into the RDCI field.
                String htmlEncode = TextUtils.htmlEncode(this.pidData);
                this.pidData = htmlEncode;
                c.c.a.a.c_2 nPFingerDialog = new c.c.a.a.c_2(this);
                nPFingerDialog.m(AepsSession.getDialogTitle());
                nPFingerDialog.k(str);
                nPFingerDialog.h(R.color.dialogInfoBackgroundColor);
                nPFingerDialog.j(R.drawable.ic_dialog_info, R.color.white);
                nPFingerDialog.g(true);
                nPFingerDialog.u(getString(R.string.dialog_ok_button));
                nPFingerDialog.w(R.color.dialogInfoBackgroundColor);
                nPFingerDialog.v(R.color.white);
                // submitCapturedData is passed to the dialog here and is not called directly, so
                // nothing is sent from this method.
                nPFingerDialog.t(() -> submitCapturedData(this));
                nPFingerDialog.n();
            } else {
                showMessage(this, "Empty data capture , please try again", R.drawable.nperror);
            }
        }
    }

    /**
     * Builds the request from the current field values. BIN and AMT are 0, BNM is empty and TMD is
     * "31" in every call. If a put throws, the error is printed and the partly filled object is
     * still encoded and posted.
     */
    private static final void submitCapturedData(NPAepsFAAuthentication npAepsFAAuthentication) {
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("SSNID", AepsSession.getSessionId());
            jSONObject.put("ASKEY", AepsSession.getAuthKey());
            jSONObject.put("Method", npAepsFAAuthentication.authMethod);
            jSONObject.put("UID", npAepsFAAuthentication.aadhaarNo);
            jSONObject.put("CNO", npAepsFAAuthentication.mobileNo);
            jSONObject.put("BIN", 0);
            jSONObject.put("BNM", "");
            jSONObject.put("AMT", 0);
            jSONObject.put("TMD", "31");
            jSONObject.put("LAT", AepsSession.getLatitude());
            jSONObject.put("LNG", AepsSession.getLongitude());
            // Trimming removes leading and trailing whitespace that may surround the PID XML. The
            // payload is then UTF-8 Base64 encoded by encodeBase64.
            jSONObject.put("RDCI", StringsKt.trim(npAepsFAAuthentication.pidData).toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        String requestJson = jSONObject.toString();
        String base64 = npAepsFAAuthentication.encodeBase64(requestJson);
        String query = "&Method=" + npAepsFAAuthentication.authMethod;
        npAepsFAAuthentication.postToService(query, base64);
    }

    /**
     * Handles the discovery reply from the RD service. A status containing NOTREADY stops the
     * flow. Any other non-empty status launches CAPTURE on the same package, whose result returns
     * under captureRequestCode.
     */
    private final void handleServiceInfo(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            String serviceStatus = extras.getString("RD_SERVICE_INFO", "");
            if (serviceStatus != null) {
                if (serviceStatus.contains("NOTREADY")) {
                    showMessage(this, getString(R.string.nprdservicestatus), R.drawable.nperror);
                    return;
                }
                String serviceInfo = extras.getString("RD_SERVICE_INFO", "");
                if (serviceInfo != null && !serviceInfo.equals("") && serviceInfo.length() != 0) {
                    try {
                        Intent captureIntent = new Intent("in.gov.uidai.rdservice.fp.CAPTURE");
                        captureIntent.setPackage(this.devicePackage);
                        // The device's <additional_info> block is passed on as custom PID options
                        String customOpts = "";
                        try {
                            String deviceInfo = extras.getString("DEVICE_INFO", "");
                            if (deviceInfo.contains("<additional_info>")) {
                                // The offset 17 is the length of "<additional_info>", so the text
                                // starts just after the opening tag. For example
                                // "<additional_info><Param/></additional_info>" yields "<Param/>".
                                // If the closing tag is missing, the next line throws and the
                                // exception is caught; customOpts then keeps everything after the
                                // opening tag.
                                customOpts = deviceInfo.substring(deviceInfo.indexOf("<additional_info>") + 17);
                                customOpts = customOpts.substring(0, customOpts.indexOf("</additional_info>"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Requests a single fingerprint with no iris or face captures, pidVer 2.0
                        // and a timeout of 20000. The device's additional_info content is placed
                        // inside CustOpts.
                        captureIntent.putExtra("PID_OPTIONS", "<PidOptions ver=\"1.0\"><Opts fCount=\"1\" fType=\"2\" iCount=\"0\" iType=\"0\" pCount=\"0\" pType=\"0\" format=\"0\" pidVer=\"2.0\" timeout=\"20000\" otp=\"\" wadh=\"\" posh=\"UNKNOWN\"/><CustOpts>" + customOpts + "</CustOpts></PidOptions>");
                        startActivityForResult(Intent.createChooser(captureIntent, "Select app for fingerprint capture"), this.captureRequestCode);
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                } else {
                    // An empty RD_SERVICE_INFO is treated as a status problem distinct from
                    // NOTREADY and gets its own message.
                    showMessage(this, getString(R.string.nprdservicestatusother), R.drawable.nperror);
                    return;
                }
            } else {
                return;
            }
        }
        // Reached only when discovery returned no extras.
        Toast.makeText(this, "b null ", Toast.LENGTH_LONG).show();
    }

    @Override
    public void showProgress(Context context) {
        try {
            // Each call creates a new dialog and replaces the stored reference. A dialog that is
            // still showing is no longer reachable through dismissProgress.
            setPleaseWaitDialog(new ProgressDialog(context));
            getPleaseWaitDialog().show();
            if (getPleaseWaitDialog().getWindow() != null) {
                Window window = getPleaseWaitDialog().getWindow();
                // A transparent background leaves only the custom progress layout visible.
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            getPleaseWaitDialog().setContentView(R.layout.npprogress_dialog);
            getPleaseWaitDialog().setIndeterminate(true);
            // The dialog cannot be dismissed by the user. Only dismissProgress closes it, which
            // every response branch calls.
            getPleaseWaitDialog().setCancelable(false);
            getPleaseWaitDialog().setCanceledOnTouchOutside(false);
        } catch (ClassCastException e) {
            e.printStackTrace();
            showMessage(context, context.getResources().getString(R.string.nperror_occured), R.drawable.nperror);
        }
    }

    /**
     * Checks the cache first and falls back to findViewById. Only found views are cached, so an id
     * missing from the layout is looked up again on every call.
     */
    public View findCachedView(int id) {
        Map<Integer, View> map = this.viewCache;
        View view = map.get(id);
        if (view == null && (view = findViewById(id)) != null) {
            map.put(id, view);
        }
        return view;
    }

    @Override
    public void dismissProgress() {
        // getPleaseWaitDialog throws when no dialog has been created yet, so this must not run
        // before showProgress.
        if (getPleaseWaitDialog().isShowing()) {
            getPleaseWaitDialog().dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Routing depends on both codes. An OK result with an unknown request code is ignored, and
        // every non-OK result gets a message matched to its request code.
        super.onActivityResult(requestCode, resultCode, data);
        // A null result intent is ignored for the two known request codes even on success.
        if (resultCode == RESULT_OK) {
            if (requestCode == this.captureRequestCode) {
                if (data != null) {
                    handleCaptureResult(data);
                }
            } else if (requestCode == this.discoveryRequestCode && data != null) {
                handleServiceInfo(data);
            }
        } else if (requestCode == this.captureRequestCode) {
            showMessage(this, "Fingerprint capture failed! , please try again", R.drawable.nperror);
        } else if (requestCode == this.discoveryRequestCode) {
            showMessage(this, "Service Discovery Failed! , please try again", R.drawable.nperror);
        } else {
            showMessage(this, "Something went wrong! , please try again", R.drawable.nperror);
        }
    }

    @Override
    public void onBackPressed() {
        // super finishes this activity by default. The home page is then started explicitly with
        // the reverse slide animation.
        super.onBackPressed();
        startActivity(new Intent(this, NPHomePage.class));
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.np_aepsfaauthentication);
        // The theme color must be a string that Color.parseColor accepts, or an
        // IllegalArgumentException stops onCreate.
        ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor(AepsSession.getThemeColor()));
        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setBackgroundDrawable(colorDrawable);
        TextView tvMobileNo = findViewById(R.id.npet_mobile);
        TextView tvuid = findViewById(R.id.npet_uid);
        Button btnConfirm = findViewById(R.id.buttonConfirm);
        this.serviceSpinner = findViewById(R.id.npserviceOption);
        Intent intent = getIntent();
        // String.valueOf turns a missing extra into the text "null". A missing Aadhaar extra
        // therefore passes the non-empty check, and a missing Method extra reads as "null".
        this.aadhaarNo = String.valueOf(intent.getStringExtra("AANO"));
        this.mobileNo = String.valueOf(intent.getStringExtra("Mob"));
        String stringExtra = String.valueOf(intent.getStringExtra("Method"));
        this.authMethod = stringExtra;
        // Only the exact value "11" picks the Authentication title. Every other value, including
        // "null", shows the aeps title.
        boolean isAuthentication = stringExtra.equals("11");
        supportActionBar.setTitle(getString(isAuthentication ? R.string.Authentication : R.string.aeps));
        tvuid.setText(this.aadhaarNo);
        tvMobileNo.setText(this.mobileNo);
        HashMap<String, String> deviceNamePackage = new HashMap<>();
        String[] devices = getResources().getStringArray(R.array.NPRDserviceType);
        String[] devicespackage = getResources().getStringArray(R.array.NPRDservicePackage);
        this.deviceTypes = new ArrayList<>(Arrays.asList(devices));
        // The type and package arrays are paired by index, so the package array must be at least
        // as long as the type array. Duplicate type names keep the package of the last one.
        for (int i = 0; i < devices.length; i++) {
            deviceNamePackage.put(devices[i], devicespackage[i]);
        }
        OptionListAdapter deviceOption = new OptionListAdapter(this, R.layout.np_listview_raw, R.id.desc, this.deviceTypes);
        this.serviceSpinner.setAdapter(deviceOption);
        int listLength = devicespackage.length;
        // Restores the spinner from the package saved by the listener. Every match calls
        // setSelection, so the last matching index wins, and that index works for both arrays
        // because they are paired.
        for (int i = 0; i < listLength; i++) {
            if (getPreferences(MODE_PRIVATE).getString(getString(R.string.np_selectedservies), "").equals(devicespackage[i].toString())) {
                this.serviceSpinner.setSelection(i);
            }
        }
        this.serviceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Position 0 is the placeholder that onConfirmClicked rejects, so picking it keeps
                // the previous devicePackage and saved preference.
                if (position > 0) {
                    String deviceName = NPAepsFAAuthentication.this.getServiceSpinner().getSelectedItem().toString();
                    // The selected name always comes from the same array used to fill the map, so
                    // the lookup finds an entry unless the package array is shorter.
                    setDevicePackage(Objects.requireNonNull(deviceNamePackage.get(deviceName)));
                    SharedPreferences preferences = NPAepsFAAuthentication.this.getPreferences(MODE_PRIVATE);
                    if (preferences == null) {
                        return;
                    }
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString(NPAepsFAAuthentication.this.getString(R.string.np_selectedservies), NPAepsFAAuthentication.this.getDevicePackage());
                    editor.apply();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // The listener passes this activity explicitly to the static handler, which reads its
        // fields directly.
        btnConfirm.setOnClickListener(view -> onConfirmClicked(this, view));
    }

    public final String encodeBase64(String str) {
        byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
        // Base64.DEFAULT inserts a line break every 76 output characters and ends with a newline,
        // so long PID payloads span several lines.
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    public final String getAadhaarNo() {
        return this.aadhaarNo;
    }

    public final String getMobileNo() {
        return this.mobileNo;
    }

    public final String getAuthMethod() {
        return this.authMethod;
    }

    public final String getPidData() {
        return this.pidData;
    }

    public final String getDevicePackage() {
        return this.devicePackage;
    }

    /**
     * Throws UninitializedPropertyAccessException until setPleaseWaitDialog has run, which first
     * happens inside showProgress.
     */
    public final ProgressDialog getPleaseWaitDialog() {
        ProgressDialog progressDialog = this.pleaseWaitDialog;
        if (progressDialog == null) {
            throw new UninitializedPropertyAccessException("lateinit property pleaseWaitDialog has not been initialized");
        }
        return progressDialog;
    }

    public final Spinner getServiceSpinner() {
        return this.serviceSpinner;
    }

    public final void setAuthMethod(String str) {
        this.authMethod = str;
    }

    public final void setDevicePackage(String str) {
        this.devicePackage = str;
    }

    public final void setPleaseWaitDialog(ProgressDialog progressDialog) {
        this.pleaseWaitDialog = progressDialog;
    }

    public final void setLoading(boolean loading) {
    }
}
