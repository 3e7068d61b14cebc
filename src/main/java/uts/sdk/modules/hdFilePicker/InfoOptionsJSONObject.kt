/*
 * JSON-object form of the three callbacks, which fileSlectByJs wraps into InfoOptions.
 */
package uts.sdk.modules.hdFilePicker

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class InfoOptionsJSONObject : UTSJSONObject() {
	open var success: UTSCallback? = null
	open var fail: UTSCallback? = null
	open var complete: UTSCallback? = null
}
