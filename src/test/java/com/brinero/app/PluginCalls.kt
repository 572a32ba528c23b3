package com.brinero.app

import android.os.Looper
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import org.robolectric.Shadows.shadowOf

/** A plugin call as the web side makes it, keeping every answer it gets. */
class CapturedCall(method: String, data: JSObject) : PluginCall(null, "BrineroNative", "1", method, data) {
    val results = mutableListOf<JSObject>()
    val errors = mutableListOf<JSObject>()
    val result get() = results.single()
    val error get() = errors.single()

    override fun resolve(data: JSObject) {
        results += data
    }

    override fun resolve() {
        results += JSObject()
    }

    override fun reject(msg: String?, code: String?, ex: Exception?) {
        errors += JSObject().put("message", msg).put("code", code)
    }
}

/** Runs [method] through the bridge as the web side would and waits for its answer. */
fun MainActivity.call(method: String, data: JSObject = JSObject(), keepAlive: Boolean = false): CapturedCall {
    val call = CapturedCall(method, data)
    if (keepAlive) call.setKeepAlive(true)
    bridge.callPluginMethod("BrineroNative", method, call)
    val deadline = System.currentTimeMillis() + 10_000
    do {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    } while (!keepAlive && call.results.isEmpty() && call.errors.isEmpty() && System.currentTimeMillis() < deadline)
    return call
}

/** Registers a web-side listener for a plugin event; its answers are the events. */
fun MainActivity.listen(event: String): CapturedCall =
    call("addListener", JSObject().put("eventName", event), keepAlive = true)

/** Runs the main looper until [condition] holds, for work the bridge hands to its own thread. */
fun waitFor(condition: () -> Boolean): Boolean {
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition() && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    return condition()
}
