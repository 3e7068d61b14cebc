// Stand-in for the uni-app UTS runtime (io.dcloud.uts, not served here): the object, array and
// callback types that compiled UTS code uses, and its operators with JavaScript's results.
package io.dcloud.uts

import java.math.BigDecimal
import java.math.RoundingMode

open class UTSObject

/** A JSON object: keys in the order they were set. */
open class UTSJSONObject : LinkedHashMap<String, Any?>()

fun interface UTSCallback {
    fun invoke(vararg args: Any?): Any?
}

class UTSArray<E> : ArrayList<E>() {
    val length: Int
        get() = size

    /** Appends the items and returns the new length. */
    fun push(vararg items: E): Int {
        addAll(items)
        return size
    }
}

fun <E> _uA(vararg items: E): UTSArray<E> = UTSArray<E>().apply { addAll(items) }

fun _uO(vararg pairs: Pair<String, Any?>): UTSJSONObject = UTSJSONObject().apply { putAll(pairs) }

fun numberEquals(a: Number, b: Number): Boolean = a.toDouble() == b.toDouble()

operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())

operator fun Number.div(other: Number): Number = toDouble() / other.toDouble()

/** JavaScript's number to string: whole numbers print without a fraction. */
private fun Number.toJSString(): String {
    val d = toDouble()
    return if (d == Math.rint(d) && !d.isInfinite()) d.toLong().toString() else d.toString()
}

operator fun Number.plus(other: String): String = toJSString() + other

fun String.split(separator: String): UTSArray<String> = UTSArray<String>().apply { addAll(split(separator, limit = 0)) }

/**
 * A negative digits count rounds to tens or more in this stub, unlike JavaScript, which throws a
 * RangeError.
 */
fun Number.toFixed(digits: Int): String = BigDecimal(toDouble()).setScale(digits, RoundingMode.HALF_UP).toPlainString()

object console {
    fun log(vararg args: Any?) = println(args.joinToString(" "))

    fun error(vararg args: Any?) = System.err.println(args.joinToString(" "))
}
