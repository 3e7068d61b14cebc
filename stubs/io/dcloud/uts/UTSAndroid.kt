// Stand-in for the uni-app UTS runtime's bridge to Android (not served here): it holds the host's
// activity and the listeners that plug-ins register; the host hands activity and permission results
// to it, and they reach the listeners registered at that time.
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.Intent

object UTSAndroid {
    private var activity: Activity? = null
    private val resultListeners = mutableListOf<(Int, Int, Intent?) -> Unit>()
    private val permissionListeners = mutableListOf<(Int, UTSArray<String>, UTSArray<Int>) -> Unit>()

    /** Called by the host when the page's activity starts. */
    fun setUniActivity(activity: Activity?) {
        this.activity = activity
    }

    fun getUniActivity(): Activity? = activity

    fun getAppContext(): Context? = activity?.applicationContext

    fun onAppActivityResult(listener: (requestCode: Int, resultCode: Int, data: Intent?) -> Unit) {
        resultListeners.add(listener)
    }

    fun offAppActivityResult() {
        resultListeners.clear()
    }

    fun onAppActivityRequestPermissionsResult(
        listener: (requestCode: Int, permissions: UTSArray<String>, grantResults: UTSArray<Int>) -> Unit
    ) {
        permissionListeners.add(listener)
    }

    fun offAppActivityRequestPermissionsResult() {
        permissionListeners.clear()
    }

    /** The host's Activity.onActivityResult. */
    fun dispatchActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        resultListeners.toList().forEach { it(requestCode, resultCode, data) }
    }

    /** The host's Activity.onRequestPermissionsResult. */
    fun dispatchRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        permissionListeners.toList().forEach { it(requestCode, _uA(*permissions), _uA(*grantResults.toTypedArray())) }
    }
}
