/*
 * Holds stack frames as plain values, copying each frame's class, method, file and line.
 */
package com.norsarix.app.telemetry

data class CodeLocation(
    val className: String,
    val method: String,
    val file: String?,
    val line: Int,
) {
    companion object {
        /**
         * Frames past the first 50 are dropped, and file may be null.
         */
        fun capture(stack: Array<StackTraceElement>): List<CodeLocation> =
            stack.take(50).map { CodeLocation(it.className, it.methodName, it.fileName, it.lineNumber) }
    }
}
