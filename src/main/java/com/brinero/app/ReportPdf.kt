/*
 * The two ends of a report PDF export that ReportPdfWebViewClient reaches: rendering the loaded
 * report WebView into a PDF file, and failing the export. Each answers the plugin call once only
 * (settled) and releases the off-screen WebView.
 */
package com.brinero.app

import android.graphics.pdf.PdfDocument
import android.os.Environment
import android.os.Handler
import android.view.View
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/** Renders the loaded report into the PDF file the call names and answers with its location. */
fun saveReportPdfRenderAndSave(
    settled: AtomicBoolean,
    rendering: AtomicBoolean,
    webView: AtomicReference<WebView?>,
    activity: AppCompatActivity,
    plugin: BrineroNativePlugin,
    fileName: AtomicReference<String?>,
    call: PluginCall,
    handler: Handler,
) {
    if (settled.get() || rendering.get()) return
    val view = webView.get() ?: return
    rendering.set(true)
    val document = PdfDocument()
    try {
        // The whole report on one page as wide as the WebView and as tall as its content.
        val width = view.width
        view.measure(
            View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
        )
        val height = maxOf(view.measuredHeight, view.height, 1)
        view.layout(0, 0, width, height)
        val page = document.startPage(PdfDocument.PageInfo.Builder(width, height, 1).create())
        view.draw(page.canvas)
        document.finishPage(page)
        val dir = activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) ?: activity.filesDir
        val file = File(dir, fileName.get() ?: "report.pdf")
        file.outputStream().use { document.writeTo(it) }
        settled.set(true)
        call.resolve(JSObject().put("path", file.absolutePath).put("uri", file.toURI().toString()))
        release(webView, handler)
    } catch (e: Exception) {
        rendering.set(false)
        saveReportPdfFail(settled, call, handler, webView, "Report PDF could not be saved: ${e.message}", "SAVE_PDF_FAILED")
    } finally {
        document.close()
    }
}

/** Fails the export with [message] and [code], once only, and releases the WebView. */
fun saveReportPdfFail(
    settled: AtomicBoolean,
    call: PluginCall,
    handler: Handler,
    webView: AtomicReference<WebView?>,
    message: String,
    code: String,
) {
    if (settled.get()) return
    settled.set(true)
    call.reject(message, code)
    release(webView, handler)
}

private fun release(webView: AtomicReference<WebView?>, handler: Handler) {
    val view = webView.get() ?: return
    webView.set(null)
    handler.post { view.destroy() }
}
