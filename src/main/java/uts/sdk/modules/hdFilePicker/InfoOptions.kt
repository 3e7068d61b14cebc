/*
 * Carries the optional success, fail and complete callbacks passed to fileSlect.
 */
package uts.sdk.modules.hdFilePicker

import io.dcloud.uts.UTSObject

open class InfoOptions(
	open var success: ((res: Any) -> Unit)? = null,
	open var fail: ((res: Any) -> Unit)? = null,
	open var complete: ((res: Any) -> Unit)? = null
): UTSObject()
