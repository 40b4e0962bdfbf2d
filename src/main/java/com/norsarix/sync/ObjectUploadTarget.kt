/*
 * Upload destinations; wire is the string begin sends as the target type.
 */
package com.norsarix.sync

enum class ObjectUploadTarget(val wire: String) {
    Sync("sync"),
    Connection("connection"),
}
