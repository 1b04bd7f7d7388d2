/*
 * A WebView shadow whose createPrintDocumentAdapter returns an adapter with empty layout and write
 * steps. Before returning, it adds the requested document name to the shared printed list, where
 * tests can read which documents were sent to print.
 */
package com.nornenix

import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.webkit.WebView

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** Robolectric's WebView renders nothing, so it has no print adapter; this one records what asks for one. */
@Implements(WebView::class)
class PrintableWebView : ShadowWebView() {
    @Implementation
    protected fun createPrintDocumentAdapter(documentName: String): PrintDocumentAdapter {
        printed += documentName
        return object : PrintDocumentAdapter() {
            override fun onLayout(old: PrintAttributes?, new: PrintAttributes?, cancel: CancellationSignal?, callback: LayoutResultCallback?, extras: Bundle?) {}

            override fun onWrite(pages: Array<out PageRange>?, out: ParcelFileDescriptor?, cancel: CancellationSignal?, callback: WriteResultCallback?) {}
        }
    }

    companion object {
        /**
         * There is one list for all WebView shadows, held in the companion, and nothing in this
         * file ever clears it.
         */
        val printed = mutableListOf<String>()
    }
}
