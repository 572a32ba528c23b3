/*
 * Watches a WebView loading a report page and sends its outcome to two helpers: a finished load
 * schedules saveReportPdfRenderAndSave 400 ms later on the handler, and a main-frame load error
 * calls saveReportPdfFail with SAVE_PDF_LOAD_FAILED. The atomic holders let this client and the
 * helpers share the settled and rendering flags, the WebView and the file name as mutable state.
 */
package com.brinero.app

import android.os.Handler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.getcapacitor.PluginCall
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

class ReportPdfWebViewClient(
    private val handler: Handler,
    private val settled: AtomicBoolean,
    private val rendering: AtomicBoolean,
    private val webView: AtomicReference<WebView?>,
    private val activity: AppCompatActivity,
    private val plugin: BrineroNativePlugin,
    private val fileName: AtomicReference<String?>,
    private val call: PluginCall
) : WebViewClient() {
    override fun onPageFinished(view: WebView, url: String?) {
        // Give the page's scripts a moment to finish rendering before capturing.
        handler.postDelayed({
            // The same holders are passed on, so changes the helper makes are seen by the
            // error path too.
            saveReportPdfRenderAndSave(settled, rendering, webView, activity, plugin, fileName, call, handler)
        }, 400)
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest?, error: WebResourceError?) {
        // Only a failure of the main document is fatal; subresource errors are ignored.
        if (request?.isForMainFrame == true) {
            // If error is null, the template writes "null" into the message.
            saveReportPdfFail(settled, call, handler, webView, "Report page failed to load: ${error?.description}", "SAVE_PDF_LOAD_FAILED")
        }
    }
}
